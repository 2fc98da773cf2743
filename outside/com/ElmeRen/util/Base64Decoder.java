/*
 * Decodes Base64 text into a String whose chars each hold one decoded byte. A static table maps
 * 7-bit character codes to 6-bit values, and dec feeds each character to decodeStep, which packs
 * four values into three bytes in a reused char array.
 */
package com.ElmeRen.util;

public final class Base64Decoder{
	private static final byte table[]= new byte[128];
	static{
		System.out.println("formating table");
		initTable();
	}

	private static final void initTable(){
		table[0]= 0;
		// Upper-case letters map to 0-25, lower-case to 26-51 and digits to 52-61; other codes map
		// to 0.
		for(int i= 0; i<128; i++){
			if((i>=65)&&(i<=90))
				table[i]= (byte)(i-65);
			else if((i>=97)&&(i<=122))
				table[i]= (byte)(i-97+26);
			else if((i>=48)&&(i<=57))
				table[i]= (byte)(i-48+52);
			else
				table[i]= 0;
		}
		table[43]= 62;
		table[47]= 63;
	}


	// feeds one 6-bit value into the 3-byte output group at the given position
	private static final void decodeStep(char []bits, int step,	int value){
		switch(step){
			case 0:
				bits[0]= (char)table[value];
				bits[0] <<= 2;
				bits[0] &= 0xff;
				break;
			case 1:
				bits[1]= (char)table[value];
				// The second value's top 2 bits finish byte 0, and its low 4 bits start byte 1.
				bits[0] |= ( ( bits[1]>>>4 )&0xff );
				bits[1] <<= 4;
				bits[1] &= 0xff;
				break;
			case 2:
				bits[2]= (char)table[value];
				bits[1] |= ( ( bits[2]>>>2 )&0xff );
				bits[2] <<= 6;
				bits[2] &= 0xff;
				break;
			case 3:
				bits[2] |=	(char)table[value];
				break;
		}
	}


	public final static String dec(String src)
	{
		int i= 0;
		StringBuffer dst= new StringBuffer(128);
		char bits[]= new char[3];

		for( int index=0; index<src.length(); index++ ){
			char ch= src.charAt(index);
			if(ch=='='){
				break;
			}
			// Characters at or above 128 are decoded as 0.
			decodeStep(bits, i, ch<table.length? ch: 0);
			i++;

			if(i==4){
				i=0;
				dst.append(bits);
			}
		}

		if(i!=0){
			// With i leftover values, i-1 bytes are complete; for example, 3 values give 18 bits,
			// which is 2 bytes.
			int n= i-1;
			while(i!=4){
					decodeStep(bits,	i, 0);
					i++;
			}
			for(int j=0;j<n;j++){
					dst.append(bits[j]);
			}
		}
		return dst.toString();
	}

}
