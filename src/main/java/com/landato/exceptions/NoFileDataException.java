package com.landato.exceptions;

/**
 * Signals that a source has no file data to hand out; allShown tells callers whether any more can
 * still arrive.
 */
public class NoFileDataException extends Exception {
	private static final long serialVersionUID = 2519957536698694438L;
    //if true, it has no fileData anymore. If false, it doesn't have now, but it will have later
    public boolean allShown = false; 

    public NoFileDataException(boolean aS) {
        allShown = aS;
    }
}
