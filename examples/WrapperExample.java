import java.util.Arrays;

import javax.xml.namespace.QName;

import com.dratavik.jbi.nmr.NmrWrapperUtils;

/**
 * Wraps the given values in a jbi:message and prints it.
 * Arguments: namespace URI, local name, then one or more values.
 */
public class WrapperExample
{
	public static void main( String[] args )
	{
		NmrWrapperUtils utils = new NmrWrapperUtils();
		utils.init( new QName( args[0], args[1] ), null );
		// Values start at the third argument; with exactly two arguments no values are added.
		utils.addParts( null, "value", Arrays.asList( args ).subList( 2, args.length ) );
		System.out.println( utils.getResult() );
	}
}
