package org.lorrerel.android.saymytexts;

import java.io.Serializable;

/**
 * A received text, handed between the receivers and SayMyTextService.
 */
public class SMS implements Serializable {

    /**
     * Fixed so that a serialized SMS in an intent extra stays readable by the same class.
     */
    private static final long serialVersionUID = 1L;

    /** Phone number of the sender, used to reply or call back. */
    private final String senderNumber;
    /** Name read aloud: the contact's name, or the number when there is none. */
    private final String senderName;
    /**
     * For a long text, all its parts joined in order.
     */
    private final String message;

    /**
     * Every field must stay Serializable, or the SMS can no longer travel as an intent extra.
     */
    public SMS(String senderNumber, String senderName, String message) {
        this.senderNumber = senderNumber;
        this.senderName = senderName;
        this.message = message;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }
}
