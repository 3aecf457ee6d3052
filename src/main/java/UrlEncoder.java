public final class UrlEncoder
{
    /**
     * escapes[i] encodes specialChars.charAt(i), so both lists must be extended together. Accented
     * letters become single %XX bytes, not UTF-8 sequences.
     */
    public final static String[] escapes = {   
		"%20", // space 
		"%2E", // . dot
		"%2C", // , comma
		"%3B", // ; semy
		"%3A", // : colm
		"%28", // (
		"%29", // )
		"%5B", // [
		"%5D", // ]
		"%3C", // <
		"%3E", // >
		"%27", // '
		"%22", // "
		"%40", // @
		"%26", // &
		"%25", // %
		"%2A", // *
		"%2D", // -
		"%2B", // +
		"%3D", // =
		"%24", // $
		"%21", // !
		"%3F", // ?
		"%23", // #
	
		// very specific chars
		"%E1", //a'
		"%E8", //ch
		"%EF", //d^
		"%E9", //e'
		"%EC", //e^
		"%ED", //i'
		"%F2", //n'
		"%F3", //o'
		"%F8", //r^
		"%9A", //s^
		"%9D", //t^
		"%FA", //u'
		"%F9", //u~
		"%FD", //y'
		"%9E", //z^
		"%C1", //AChar
		"%C8", //CHChar
		"%CF", //DHChar
		"%C9", //EChar
		"%CC", //ECirChar
		"%CD", //IChar
		"%D2", //NChar
		"%D3", //OChar
		"%D8", //RHChar
		"%8A", //SHChar
		"%8D", //THChar
		"%DA", //UChar
		"%D9", //URingChar
		"%DD", //YChar
		"%8E"};//ZHChar

    //all characters that must be escaped
    private static final String specialChars = " .,;:()[]<>'\"@&%*-+=$!?#"
    	+"\u00e1\u010d\u010f\u00e9\u011b\u00ed\u0148\u00f3\u0159\u0161\u0165\u00fa\u016f\u00fd\u017e\u00c1\u010c\u010e\u00c9\u011a\u00cd\u0147\u00d3\u0158\u0160\u0164\u00da\u016e\u00dd\u017d";
    public static final int specialCount = specialChars.length();
    
    //encodes an URL
    public static String encode(String original) {
    	String out = "";
    	if (original==null)
    		return out;
    	int len = original.length();
    	int i = 0;
    	char c = ' ';
    	while (i != len) 
    	{
    		c = original.charAt(i);
    		// Characters that are neither in this set nor in specialChars are copied unchanged.
    		if ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(c)!=-1)
    			out += c;
    		else
    		{ 
				int h = specialCount;
				while (h != 0)
				{
					--h;
					if (specialChars.charAt(h)==c)
					{ out += escapes[h]; h = -1; break; }
				}
				// A match sets h to -1, so h is 0 here only when nothing matched. This includes
				// the space at index 0.
				if (h == 0)
				{ out += c; }
    		}
    		i++;
    	}
    	return out;
    }
}
