package oxyc;

public class Logger {
    /**
     * Once set, this stays true for the rest of the run.
     */
    private static boolean hasLoggedError = false;
    
    /*
     Used for potentially serious errors, but this error still has a chance of
    being handled elsewhere in the program.
    */
    public static void warn(String filePath, int lineNumber, String message) {
        System.out.println("[" + filePath + ", line " + lineNumber + "] Warning:\n\t" + message);
        // Flushed so warnings interleave correctly with errors on the other stream.
        System.out.flush();
    }
    
    /*
     Used only for errors that will either definitely prevent the successful
    translation of the input file or for which there are no other ways to
    prevent this.
    */
    public static void err(String filePath, int lineNumber, String message) {
        hasLoggedError = true;
        System.err.println("[" + filePath + ", line " + lineNumber + "] Error:\n\t" + message);
        System.err.flush();
    }
    
    public static boolean hasLoggedError() {return hasLoggedError;}
}
