/*
 * Declares a class whose main method returns without doing anything.
 */
package ros.cloud.aws;

import org.apache.log4j.Logger;

public class test {

    private static final Logger log=Logger.getLogger( "test" );

    public static void main( String[] args ) {
    }

}
