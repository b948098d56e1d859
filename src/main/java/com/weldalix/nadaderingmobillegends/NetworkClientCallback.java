package com.weldalix.nadaderingmobillegends;

// Told how a network lookup ended.
interface NetworkClientCallback
{
    void networkComplete(String uri, Object result);

    // html is what the server answered, if anything
    void networkError(String uri, String html);

    void networkCancelled();
}
