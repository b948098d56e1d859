package com.weldalix.nadaderingmobillegends;

// How the player plays remote tracks.
enum PlayerType
{
    STREAM
}
