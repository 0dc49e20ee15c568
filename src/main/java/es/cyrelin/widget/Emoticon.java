/*
 * Holds an emoticon's text code with its drawable resource id; getResId unboxes the stored
 * Integer.
 */
package es.cyrelin.widget;

public class Emoticon {
	private String code;
	private Integer resId;
	
	public Emoticon(String code, Integer resId) {
		this.code = code;
		this.resId = resId;
	}
	
	public int getResId() {
		return resId;
	}
	
	public String getCode() {
		return code;
	}
}
