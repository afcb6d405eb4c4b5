/*
 * Shows an image given as raw bytes. setBytes decodes them with ImageDecoder into a Drawable and
 * displays it, and startAnimation then starts that drawable, so setBytes must run first.
 */
package com.norbetec.erp;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**   Shows the loading GIF, decoded and animated by the framework's own ImageDecoder.  */
public class GifDecoderView extends ImageView
{
	public GifDecoderView( Context context )
	{
		super( context );
	}

	public void setBytes( byte[] bytes ) throws IOException
	{
		setImageDrawable( ImageDecoder.decodeDrawable( ImageDecoder.createSource( ByteBuffer.wrap( bytes ) ) ) );
	}

	public void startAnimation()
	{
		Drawable drawable = getDrawable();

		// A still image or no image at all makes this a no-op.
		if ( drawable instanceof Animatable )
			( (Animatable) drawable ).start();
	}
}
