package com.evlalor.chatapp.model;

public class Message {
    public String idSender;
    public String idReceiver;
    /** The encrypted text, or the encrypted URL of the audio or image. */
    public String text;
    public long timestamp;
    /** 1 text, 2 audio, 3 image. */
    public long type;
}
