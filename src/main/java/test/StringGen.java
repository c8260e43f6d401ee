/*
 * Builds test payload strings from an index in one of four modes fixed at construction; getData
 * switches on that mode and returns null for any other value.
 */
package test;

public class StringGen {
	public static final int SMALL_MODE = 1;
	public static final int LARGE_FIX_MODE = 2;
	public static final int LARGE_VAR_MODE = 3;
	public static final int HUGE_MODE  = 4;
	private int mode ;
	
	public StringGen(int mode){
		this.mode = mode;
	}
	
	public String getData(int index){
		
		switch(mode){
		case SMALL_MODE:{
			return String.format("data is %04d", index);		
		}
		case LARGE_FIX_MODE: {
			String str = "";
			for (int i=0; i<40; ++i )
				str += Integer.toString(i%10);
			str += String.format("-- data is %08d", index);
			return str;
		}
		case LARGE_VAR_MODE: {
			String str = "";
			// Length is index modulo 2000 digits, so index 2003 gives 3 digits and multiples of
			// 2000 fall back to a fixed text.
			for (int i=0; i<index%2000; ++i )
				str += Integer.toString(i%10);
			if (str.length() == 0)
				str = "zero data";
			return str;
		}
		case HUGE_MODE: {
			String str = "";
			for (int i=0; i<980; ++i )
				str += Integer.toString(i%10);
			str += String.format("-- data is %08d", index);
			return str;	
		}
			
		}
		return null;
	}

}
