/*
 * Offers two static printers, out for standard output and err for standard error, whose println
 * joins its arguments with no separator; with DEBUG_ON false every call prints nothing.
 */
package oxyc;

public class Debug {
    /**
     * Switch checked by both printers; set it true to get any output.
     */
    private static final boolean DEBUG_ON = false;
    
    public static class Out {
        public void println(String...args) {
            if (DEBUG_ON) {
                String returnee = "";
                for (int i=0; i<args.length; i++) {
                    returnee += args[i];
                }
                System.out.println(returnee);
            }
        }
    }
    
    public static class Err {
        public void println(String...args) {
            if (DEBUG_ON) {
                String returnee = "";
                for (int i=0; i<args.length; i++) {
                    returnee += args[i];
                }
                System.err.println(returnee);
            }
        }
    }
    
    public static final Out out = new Out();
    public static final Err err = new Err();
}
