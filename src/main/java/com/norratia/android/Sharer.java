package com.norratia.android;

/**
 * Made by the game: the message sent with an upload and the networks to share it on.
 */
public class Sharer {
    public String message;
    public boolean facebookEnabled;
    public boolean twitterEnabled;
    public boolean youtubeEnabled;
    public boolean emailEnabled;
}
