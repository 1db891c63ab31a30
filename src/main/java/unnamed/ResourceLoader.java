package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceLoader {
	
	private static ResourceLoader instance;
	
	public static final synchronized ResourceLoader getInstance(){
		
	if(instance == null)
	{
		instance = new ResourceLoader();
	}
		
	return instance;
	}
	/**
	 * Must stay even, because the decode loop reads two bytes per step and would index past the
	 * end on an odd size.
	 */
	public static int bufferSize = 7000;
	
	// Reads a little-endian 16-bit text resource (skipping its 2-byte header) and splits it into lines
	public final String[] readLines(String resourceName){
		String text = "";
		byte[] buffer = new byte[bufferSize];
		
		try{
			InputStream is = this.getClass().getResourceAsStream(resourceName);
			// At most bufferSize bytes after the header are read, in as many reads as the stream
			// needs, and only the bytes read are decoded.
			is.skip(2);
			int count = 0;
			int n;
			while(count < buffer.length && (n = is.read(buffer, count, buffer.length - count)) > 0){
				count += n;
			}
			is.close();
			
			StringBuffer bufferStr = new StringBuffer("");
			for(int i = 0;i < count;){
				int low = buffer[i++];
				if(low<0)
					low=low+256;
				
				int high = buffer[i++];
				if(high<0)
					high=high+256;
				
				// Little-endian: the bytes 0x41,0x00 give 0x0041, 'A'.
				bufferStr.append((char)(low+((high)<<8)));
					
			}
			
			text = bufferStr.toString();
			
		} catch(IOException e){
			e.printStackTrace();			
		}
		
		Vector lines = new Vector();
		
		try {
			int start = 0;
			int counter = 0;
			
			for(int i=0;i<=text.length();i++){
				if(i==text.length() ? start<i : text.charAt(i)=='\n'){
					// Since counter equals i, each line drops both the '\n' and the character
					// before it, which suits CRLF line endings. A last line with no line end is
					// kept whole.
					lines.addElement(text.substring(start, i==text.length() ? i : counter-1));
					start = counter+1;
				}
				counter++;
			}//for
			
			String[] lineStrs = new String[lines.size()];
			for(int i=0;i<lines.size();i++){
				lineStrs[i] = (String)lines.elementAt(i);
			}//for
			
			return lineStrs;
		} catch(Exception e){
			e.printStackTrace();
			return null;			
		}
	
	}
	
}
