package com.telvinix;

/**
 * Thrown when the resources manager is set up wrongly: a second init, or a game.xml without a
 * usable section.
 */
public class TelvinixException extends Exception {
    private static final long serialVersionUID = 1L;
}
