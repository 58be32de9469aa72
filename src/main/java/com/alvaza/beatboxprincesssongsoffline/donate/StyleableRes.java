package com.alvaza.beatboxprincesssongsoffline.donate;

final class StyleableRes
{
	static final class Styleable
	{
		/** Index 0 is the tint attribute. */
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
