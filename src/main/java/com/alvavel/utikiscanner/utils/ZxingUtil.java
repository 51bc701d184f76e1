/*
 * Renders a string as a QR code bitmap, optionally with the code and a title printed across its
 * middle. createQrCode encodes the string with ZXing, maps each module to a color, and draws text
 * on a canvas over the bitmap. dpToPx converts the text band's spacing to pixels.
 */
package com.alvavel.utikiscanner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alvavel.utikiscanner.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.library.common.PageUtils;

public class ZxingUtil {

	//=========================================================================
	// Create qrcode               
	//=========================================================================
	public static Bitmap createQrCode(Context context, boolean isExchange, boolean canUse, String ExchangeCode, String qrCodeTitle) {
		try {
			int CODE_COLOR = Color.BLACK;
			// Used only for the text drawn when isExchange is true.
			int WORD_COLOR = PageUtils.getColor(context, R.color.unused_qrcode_word);

			// Modules are black only when neither flag is set; otherwise they use the
			// unused_qrcode color.
			if (isExchange || canUse) {
				CODE_COLOR = PageUtils.getColor(context, R.color.unused_qrcode);
			}

			int QRCodeWidth = (int) context.getResources().getDimension(R.dimen.base_140dp);
			int QRCodeHeight = (int) context.getResources().getDimension(R.dimen.base_140dp);
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix matrix = writer.encode(ExchangeCode, BarcodeFormat.QR_CODE, QRCodeWidth, QRCodeHeight);
			// The bitmap is sized from the returned matrix, not from the requested dimensions.
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						// Pixels are stored row by row, so (x, y) sits at y * width + x, the
						// layout setPixels expects with a stride of width.
						pixels[y * width + x] = CODE_COLOR;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}
				}
			}
			// ARGB_4444 uses 2 bytes per pixel, half of ARGB_8888, at lower color precision.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			/*在圖片中寫字*/
			Canvas canvas = new Canvas(bitmap);
			// Text is drawn only for exchange codes, and the white band drawn first hides the QR
			// modules behind it.
			if (isExchange) {
				int WORD_SIZE = (int) context.getResources().getDimension(R.dimen.base_15dp);
				Paint paint = new Paint();
				paint.setTextSize(WORD_SIZE);
				paint.setColor(WORD_COLOR);
				//畫票券代碼
				int start_width = (int) ((canvas.getWidth() / 2) - (paint.measureText(ExchangeCode) / 2));
				int start_height = canvas.getHeight() / 2;
				int center_height = canvas.getHeight() / 2;
				//畫子標題

				float text_height = paint.descent() - paint.ascent();

				Rect bounds = new Rect();
				paint.getTextBounds(ExchangeCode, 0, ExchangeCode.length(), bounds);

				int spacing = dpToPx(context, 8);

				// white band behind the text
				Paint paint1 = new Paint();
				paint1.setColor(Color.WHITE);
				Rect rect = new Rect();
				// The band spans center ± (WORD_SIZE + spacing). At density 2 with a canvas height
				// of 280, 30 + 16 = 46 gives rows 94 to 186.
				rect.set(0, center_height - WORD_SIZE - (spacing), canvas.getWidth(), center_height + WORD_SIZE + (spacing));
				canvas.drawRect(rect, paint1);

				// The code's baseline sits on the vertical center, and the title's baseline is one
				// text line height lower.
				canvas.drawText(ExchangeCode, start_width, start_height, paint);
				canvas.drawText(qrCodeTitle, (int) ((canvas.getWidth() / 2) - (paint.measureText(qrCodeTitle) / 2)), (int) (start_height + text_height), paint);
			}

			return bitmap;
		} catch (WriterException e) {
			// An encoding failure returns null, so callers must handle a null bitmap.
			e.printStackTrace();
			return null;
		}
	}

	private static int dpToPx(Context context, final int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// The cast truncates, so 8 dp at density 1.3 gives 10 px.
		return (int) (dp * scale);
	}

}
