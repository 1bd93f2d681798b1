package com.raltetix.fpm.nodes.xml;

import javax.xml.bind.annotation.XmlRootElement;

/** The object the XML tests write and read back. */
@XmlRootElement
public class Note
{
	public String text_;
	public int priority_;

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Note && ((Note) other).text_.equals(text_) && ((Note) other).priority_ == priority_;
	}

	@Override
	public int hashCode()
	{
		// Uses text only. Equal notes share their text, so this agrees with equals.
		return text_.hashCode();
	}
}
