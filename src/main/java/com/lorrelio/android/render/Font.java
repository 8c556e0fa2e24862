/*
 * Renders text with one configured Paint, either measuring it or drawing it into a bitmap.
 * measure_text and paint_string both pass the text through refactorString and split it on
 * newlines, so the measured size matches the bitmap: width is the widest line rounded up, and
 * height is the line count times the font's bottom minus top.
 */
package com.lorrelio.android.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.FloatMath;

import com.lorrelio.android.types.Size;

public class Font {
	private Paint paint = null;
	
	private Font(Paint paint) { this.paint = paint; }
	
	/**
	 * Falls back to Typeface.DEFAULT when the name is null or empty, or when Typeface.create
	 * returns null.
	 */
	public static Font create(String fontname, float fontsize) {
		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		paint.setAntiAlias(true);
		Typeface fonttype = null;
		if(fontname == null) fonttype = Typeface.DEFAULT;
		else {
			if("".equals(fontname)) fonttype = Typeface.DEFAULT;
			else	fonttype = Typeface.create(fontname, Typeface.NORMAL);
		}
		if(fonttype == null) fonttype = Typeface.DEFAULT;

		paint.setTypeface(fonttype);
		paint.setTextAlign(Paint.Align.LEFT);
		return new Font(paint);
	}
	
	/**
	 * Inserts a space into certain empty lines: "\nabc" becomes " \nabc" and "a\n\nb" becomes "a\n
	 * \nb", while "a\n" is left as is; an empty string becomes " ", which measures as one line.
	 */
	private static String refactorString(String pString)
	{
		if (pString.compareTo("")!=0) {
			StringBuilder strBuilder=new StringBuilder(pString);
			int startIndex=0;
			int endIndex=strBuilder.indexOf("\n");
			while(endIndex!=-1)
			{
				if (endIndex==0) {
					strBuilder.insert(startIndex, " ");//\n开始的行，插入一个空格
					// The inserted space shifts the found newline one place right, so the search
					// restarts two characters past it.
					startIndex=endIndex+2;//插入一个字符，需要多+1
				}else
				{
					if (strBuilder.charAt(endIndex-1)!='\n') {
						startIndex=endIndex+1;
					}
					else {
						strBuilder.insert(startIndex, " ");//两个\n的情况，插入一个空格
						startIndex=endIndex+2;//插入一个字符，需要多+1
					}
				}
				// Stops when the search start runs past the end of the text.
				if (startIndex>strBuilder.length() || endIndex==strBuilder.length()) {//当来到结尾的时候，不搜索
					break;
				}
				endIndex=strBuilder.indexOf("\n",startIndex);
			}
			return strBuilder.toString();
		}
		return " ";
	}
	

	public Size measure_text(String text) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Each line is as high as the font, and the widest line gives the width.
		String[] lines = refactorString(text).split("\n");
		int h = (fm.bottom - fm.top) * lines.length;
		int w = 0;
		for (String line : lines) w = Math.max(w, (int) FloatMath.ceil(paint.measureText(line)));
		return new Size(w, h);
	}

	public Bitmap paint_string(String text, int hexColor) {
		if(text == null) return null;
		Bitmap bitmap = null;
		try {
			text = refactorString(text);
			paint.setColor(hexColor);
			final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			String[] lines = text.split("\n");
			int m_width = 0;
			for (String line : lines) m_width = Math.max(m_width, (int) FloatMath.ceil(paint.measureText(line)));
			int m_height = (fm.bottom - fm.top) * lines.length;
			// Text that measures zero wide, such as an empty line set, gives a null bitmap instead
			// of a zero-sized one.
			if((m_width == 0) || (m_height == 0)) return bitmap;
			bitmap = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// fm.top is negative, so putting the first baseline at -fm.top keeps ascenders inside the
			// bitmap. Each next line sits one font height lower.
			for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 0, -fm.top + i * (fm.bottom - fm.top), paint);
		} catch(Exception ex) {
			// Any failure during measuring or drawing yields null rather than a partly drawn
			// bitmap.
			bitmap = null;
		}
		return bitmap;
	}
}
