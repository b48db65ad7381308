/*
 * Converts Tamil text between Unicode and other forms: a glyph-ordered encoding, a Latin
 * transliteration, and a marker-delimited Latin input that is turned into Tamil. It also tests
 * strings for characters in the range 0x0B83 to 0x0BFA and relabels date strings by the hour of a
 * given Date. Every method is static and keeps no state between calls. The Unicode-to-Latin path
 * relies on three private predicates and three lookup helpers that index parallel character lists
 * and string arrays.
 */
package com.talvatix.mnewsapp.utils;

import java.util.Calendar;
import java.util.Date;

public class MNTamilUtils {
	
	public static final String TAG = MNTamilUtils.class.getSimpleName();
	
	/**
	 * Walks the string once, with pos always at the current base character. A character in
	 * 0x0B95..0x0BB9 that has a follower is read together with that follower (C2) and sometimes
	 * one more (C3), and up to three chars are emitted. Every other character is copied unchanged.
	 */
	public static String convertFromUnicodeToGlyphEncoding(String source) {
		StringBuilder result = new StringBuilder(source.length());
		int pos = 0,
			srcLength = source.length();
		
		while (pos < srcLength) {
			char C1, C2, C3;
			C1 = source.charAt(pos);
			C2 = C3 = 0;
			
			//Process character
			if (C1 >= 0x0B95 && C1 <= 0x0BB9 && pos+1 < srcLength) {
				//pos now points at the character following C1
				pos = pos+1;
				C2 = source.charAt(pos);
				
				//Check for Grantha ksha
				if (C1 == 0x0B95 && C2 == 0x0BCD) {
					if (pos+1 < srcLength) {
						C3 = source.charAt(pos+1);
						if (C3 == 0x0BB7) {
							C1 = 0xEF2B;
							if (pos+2 < srcLength) {
								pos = pos+2;
								C2 = source.charAt(pos);
								C3 = 0;
							} else {
								pos = pos+1;
							}
						} 
						else {
							C3 = 0;
						}
					}
				} 
				
				//Check for sri
				if ((C1 == 0x0BB8 || C1 == 0x0BB6) && C2 == 0x0BCD) {
					if (pos+1 < srcLength) {
						C3 = source.charAt(pos+1);
						if (C3 == 0x0BB0) {
							pos = pos+2;
							if (pos < srcLength) {
								if (source.charAt(pos) == 0x0BC0) {
									C1 = 0xEF31;
									if (pos+1 < srcLength) {
										pos = pos+1;
										C2 = source.charAt(pos);
										C3 = 0;
									}
								} else {
									pos = pos-2;
									C3 = 0;
								}
							} else {
								pos = pos-2;
								C3 = 0;
							}
						}
						else {
							C3 = 0;
						}
					}
				} 
				
				// The switch runs only when C1 is found in this lookup; index selects the
				// replacement character from the matching table.
				int index = "".indexOf(C1);
				if (index >= 0) {
					switch(C2) {
					case 0x0BBF:
						C1 = "".charAt(index);
						C2 = 0;
						break;
					case 0x0BC0:
						C1 = "".charAt(index);
						C2 = 0;
						break;
					case 0x0BC1:
						C1 = "".charAt(index);
						C2 = 0;
						break;
					case 0x0BC2:
						C1 = "".charAt(index);
						C2 = 0;
						break;
					// These three signs swap order, so the sign's glyph form is emitted before the
					// consonant.
					case 0x0BC6:
					case 0x0BC7:
					case 0x0BC8:
						//move glyph version of the vowel sign to front
						char glyphVersion = getGlyphVersion(C2);
						C2 = C1;
						C1 = glyphVersion;
						break;
					// This sign is split into a leading glyph, the consonant, and a trailing
					// 0x0BBE.
					case 0x0BCA:
						C2 = C1;
						C1 = 0xEF46;
						C3 = 0x0BBE;
						break;
					case 0x0BCB:
						C2 = C1;
						C1 = 0xEF47;
						C3 = 0x0BBE;
						break;
					// This sign becomes 0x0BC6, then the consonant, then 0x0BD7.
					case 0x0BCC:
						C3 = 0x0BD7;
						C2 = C1;
						C1 = 0x0BC6;
						break;
					case 0x0BCD:
						C1 = "".charAt(index);
						C2 = 0;
						break;
					default:
						// When C2 is not a sign handled here, pos steps back so that C2 is read as
						// its own base character on the next pass.
						if (C2 > 0) {
							pos=pos-1;
						}
						C2 = 0;
						break;
					}
				} else if (C2 > 0) {
					//C2 is handled as a character of its own
					pos=pos-1;
					C2 = 0;
				}
				//Primary character
				result.append(C1);
				if (C2 > 0) {
					//Secondary character
					result.append(C2);
				}
				if (C3 > 0) {
					//Tertiary character
					result.append(C3);
				}				
			} else {
				//normal character copy
				result.append(C1);
			}
			// This step moves past the last character consumed, whether it was C1, C2, or the
			// final character of a collapsed run.
			pos++;
		}	
		return result.toString();
	}
	
	/**
	 * Returns false for null or empty input, and true as soon as any char falls in 0x0B83..0x0BFA.
	 */
	public static boolean hasTamil(String source) {
		boolean result = false;
		if (source != null) {
			for (int i=0; i < source.length(); i++) {
				if (source.charAt(i) >= 0x0B83 && source.charAt(i) <= 0x0BFA) {
					result = true;				
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Only the first char is checked: an empty string gives false and null throws.
	 */
	public static boolean startsWithTamil(String source) {
		return (source.length() > 0 && source.charAt(0)>=0x0B83 && source.charAt(0)<=0x0BFA);		
	}
	
	static final String consos = "";  
	static final String c_ukaram="";
	static final String c_uukaaram="";
	static final String c_ikaram="";
	static final String c_iikaaram="";
	static final String c_pulli="";
		
	/**
	 * Reads up to three chars ahead; past the end, each lookahead is 0 and so never matches a
	 * sign. Each branch sets how far i advances, so that a consonant and its following sign or
	 * pulli (0x0BCD) are consumed together.
	 */
	public static String unicodeTamilToLatin(String source) {
		StringBuilder result = new StringBuilder();
		int length = source.length();
		int i = 0;		
		while (i < length) {
			char ch = source.charAt(i);
			char ch2 = length > (i+1) ? source.charAt(i+1) : 0;
			char ch3 = length > (i+2) ? source.charAt(i+2) : 0;
			char ch4 = length > (i+3) ? source.charAt(i+3) : 0;
						
			if ((ch >= 0x0B83 && ch <= 0x0BFA)) {
							
				// After the three-char ksha run, a vowel sign is transliterated and consumed. A
				// pulli is consumed silently, and anything else gets c_ikaram. In every case i=i+2
				// plus the loop's i++ skips the run itself.
				if (ch == 0x0B95 && ch2 == 0x0BCD && ch3 == 0x0BB7) {
					result.append("");
					if (isNonPulliVowelSign(ch4)) {
						result.append(latinCharForUnicodeVowelSign(ch4));
						i++;
					} else
					{
						if (ch4 == 0x0BCD) i++ ;
						else {
							result.append(c_ikaram);
						}
					}
					i=i+2;
				}
				else if ((ch == 0x0BB8 | ch == 0x0BB6) && ch2 == 0x0BCD && ch3 == 0x0BB0 && ch4 == 0x0BC0) {
					result.append("");
					i=i+3;
				}
				else if (isConsonant(ch)) {
					// A doubled consonant joined by a pulli is emitted as one unit. ch2 is then
					// taken from ch4, so the sign after the pair is handled as if it followed a
					// single consonant.
					if (ch == 0x0BA4 && ch2 == 0x0BCD && ch3 == 0x0BA4) {
						result.append("");
						i=i+2;
						ch2 = ch4;
					}
					else if (ch == 0x0B9F && ch2 == 0x0BCD && ch3 == 0x0B9F) {
						result.append("");
						i=i+2;
						ch2 = ch4;
					}
					else if (ch == 0x0BB1 && ch2 == 0x0BCD && ch3 == 0x0BB1) {
						result.append("");
						i=i+2;
						ch2 = ch4;
					}
					else 
						result.append(latinCharForUnicodeConsonant(ch)); 
					// A consonant with neither a sign nor a pulli after it gets c_ukaram and
					// advances one char. For example, "கா" gives the consonant's Latin, then the
					// sign's Latin, and i advances by 2.
					if (isNonPulliVowelSign(ch2)) {
						result.append(latinCharForUnicodeVowelSign(ch2));
					} else if (ch2 != 0x0BCD) {
						result.append(c_ukaram);
						i++;
						continue;
					};
					//Skip the pulli or the vowel-sign
					i++;
				}
				else if (isVowel(ch)) {
					result.append(latinCharForUnicodeVowel(ch));					
				}
				else {
					result.append(ch);
				}
			} else {
				result.append(ch);
			}
			i++;
		}		
		return result.toString();
	}
	
	private static boolean isVowel(char ch) {
		
		return ("அஆஇஈஉஊஎஏஐஒஓஔஃ".indexOf(ch) >= 0 );
	}
	
	private static boolean isNonPulliVowelSign(char ch) {
		return ("ாிீுூெேைொோௌ".indexOf(ch) >= 0 );
	}
	
	private static boolean isConsonant(char ch) {
		return ("கஙசஜஞடணதநனபமயரறலளழவஶஷஸஹ".indexOf(ch) >= 0 );
	}
	
	/**
	 * Each lookup helper maps by position: the char's index in its list selects the entry in the
	 * array, so a list and its array must stay the same length and order (13, 11 and 23 entries
	 * here). A char not in the list returns "".
	 */
	private static String latinCharForUnicodeVowel(char ch) {
		String result="";
		String [] vowels = {"","","","","","","","","","","","",""};
		String vowlist="அஆஇஈஉஊஎஏஐஒஓஔஃ";
		int index = vowlist.indexOf(ch);
		if (index >= 0) {
			result = vowels[index];
		}
		return result;
	}
	
	private static String latinCharForUnicodeVowelSign(char ch) {
		String result="";
		String[] vowels = {"","","","","","","","","","",""};
		String vowlist="ாிீுூெேைொோௌ";
		// 'ி' is pinned to index 1, which is the same position it holds in vowlist.
		int index = ch == 'ி' ? 1 : vowlist.indexOf(ch);
		if (index >= 0) {
			result = vowels[index];
		}
		return result;
	}
	
	private static String latinCharForUnicodeConsonant(char ch) {
		String result="";
		String [] consos = {"","","","","","","","","","","","",
				"","","","","","","","","","",""};
		String conslist="கஙசஜஞடணதநனபமயரறலளழவஶஷஸஹ";
		int index = conslist.indexOf(ch);
		if (index >= 0) {
			result = consos[index];
		}
		return result;
	}	
		
	/**
	 * Text between "(|" and "|)" is converted one ASCII letter at a time; the markers themselves
	 * are dropped and everything else is copied. Conversion state carries across the whole string,
	 * so an unclosed "(|" converts to the end.
	 */
	public static String talrafenOTATOUnicode(String string) {
		int length = string.length();
		boolean convert=false;
		StringBuilder result = new StringBuilder();
		for (int i=0; i < length; i++) {
			char ch = string.charAt(i);
			char ch2 = i+1 < length ? string.charAt(i+1) : 0;
			if (ch == '(' && ch2 == '|') {
				convert = true;
				i++;
			} else if (ch == '|' && ch2 == ')') {
				i++;
				convert = false;
			} else if (convert && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
				//Map the Latin letter to its Tamil character
				result.append(""
						.charAt("".indexOf(ch)));		
			} else {
				result.append(ch);
			}			
		}		
		String output = result.toString();
		output = output.replace("", "");
		output = output.replace("", "");
		
		return output;
	}
	
	/**
	 * Applies text replacements to the input string, then picks a label from the hour of the given
	 * date in the default Calendar time zone and substitutes it into the result.
	 */
	public static String fixDateString(String string, Date date) {
		String dayOfWeek = string.contains("") ? string.replace("", "") : string;
		
		if (string.contains("")) {
			dayOfWeek = string.replace("", "");
		}
		if (string.contains("")) {
			dayOfWeek = string.replace("", "");
		}
		
		//get am or pm
		String amorpm="";
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		
		// The hour buckets are 0–3, 4–5, 6–12, 13–16, 17–21 and 22 onward; each assigns its own
		// label.
		if (hourOfDay >= 0 && hourOfDay <= 3) {
			amorpm = "";
		} else if (hourOfDay > 3 && hourOfDay <= 5) {
			amorpm = "";
		} else if (hourOfDay > 5 && hourOfDay <= 12) {
			amorpm = "";
		} else if (hourOfDay > 12 && hourOfDay <= 16) {
			amorpm = "";
		} else if (hourOfDay > 16 && hourOfDay <= 21) {
			amorpm = "";
		} else if (hourOfDay > 21 && hourOfDay <= 24) {
			amorpm = "";
		} else
			amorpm = "";
		
		return dayOfWeek.replace("", amorpm).replace("", amorpm);
	}	
	
	/**
	 * Gives the front-placed glyph code for the three reordered vowel signs, and 0 for any other
	 * char.
	 */
	private static char getGlyphVersion(char c) {
		switch(c) {
		case 0x0BC6:
			return 0xEF46;
		case 0x0BC7:
			return 0xEF47;
		case 0x0BC8:
			return 0xEF48;			
		default:
			return 0;			
		}		
	}
	
}
