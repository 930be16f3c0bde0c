/*
 * Stores, loads and deletes per-device snapshot images in a SnPShT folder under the app's files
 * directory, naming each file from the MAC address plus SNPSHT, with a "-n" index inserted in mode
 * 3. Saving runs the bitmap through scaleAndRotate, centerCropSquare and circleCrop, so the
 * shorter side is scaled to 240 pixels and the image becomes a centred square and then a circle
 * before it is written as PNG. All methods are static and synchronized on the class, so saves,
 * loads and deletes do not interleave.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotManager {

	public static synchronized void deleteSnapshot(Context context, String macAddress) {

		// Removes only the non-indexed file, e.g. 001122334455SNPSHT; indexed files are removed by
		// deleteSnapshots.
		String filePath = context.getFilesDir() +"/SnPShT/" + macAddress + "SNPSHT";
		deleteFile(filePath);
	}

	private synchronized static void deleteFile(String path){

		File file=new File(path);
		
		if(file.exists()){
			file.delete();
		}
		
		// A file still present after delete only yields an info log; no error reaches the caller.
		if(file.exists()){
			Log.i("", "delete fail");
		}else{
			boolean isShow=false;
			if(file.exists()==isShow)
			return;
		}
	}
	
	public static synchronized void deleteSnapshots(Context context, String macAddress) {
		String filePath = "";
		// Removes the -1 to -4 indexed files; files saved with other indices are left in place.
		for(int i=1;i<5;i++){
			filePath = context.getFilesDir() +"/SnPShT/" + macAddress + "-"+i+"SNPSHT";	
			deleteFile(filePath);
		}
		
	}

	/**
	 * Cuts the largest centred square: 320x240 gives size 240 at x 40, y 0.
	 */
	private static synchronized Bitmap centerCropSquare(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		int dWidth = bitmap.getWidth();
		int dHeight = bitmap.getHeight();

		int size = 0;
		if (dWidth > dHeight) {
			size = dHeight;
		} else {
			size = dWidth;
		}

		int nX = dWidth > dHeight ? (int)(((double)dWidth-(double)dHeight)/2) : 0;
		int nY = dWidth > dHeight ? 0 : (int)(((double)dHeight-(double)dWidth)/2);

		return Bitmap.createBitmap(bitmap, nX, nY, size, size, null, false);
	}

	/**
	 * Scales so the shorter side becomes 240 pixels, keeping the aspect ratio, then rotates by ori
	 * degrees: 480x360 has ratios 2 and 1.5, so both sides are divided by 1.5 to give 320x240.
	 */
	private static synchronized Bitmap scaleAndRotate(Bitmap bitmap, int ori) {

		if (bitmap == null) {
			return null;
		}

		float w_ratio = (float) bitmap.getWidth() / 240;
		float h_ratio = (float) bitmap.getHeight() / 240;

		// If either side is already exactly 240 the bitmap is returned untouched, and ori is not
		// applied.
		if (w_ratio == 1 || h_ratio == 1) {
			return bitmap;
		} else {
			int realW;
			int realH;
			if (w_ratio < h_ratio) {
				realW = (int) (bitmap.getWidth() / w_ratio);
				realH = (int) (bitmap.getHeight() / w_ratio);
			} else {
				realW = (int) (bitmap.getWidth() / h_ratio);
				realH = (int) (bitmap.getHeight() / h_ratio);
			}

			bitmap = Bitmap.createScaledBitmap(bitmap, realW, realH, false);

			// A zero angle skips the extra copy; 90 or 270 swaps width and height.
			if (bitmap != null && ori != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(ori);
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, false);
			} else {
				return bitmap;
			}
		}
	}

	/**
	 * Masks a centred square to a circle: the crop is drawn as a shader-filled, anti-aliased
	 * circle of diameter minLength onto a new bitmap, leaving the corners outside the circle
	 * unpainted.
	 */
	private static synchronized Bitmap circleCrop(Bitmap bitmap) {

		if (bitmap == null)
			return null;

		int minLength = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap result = null;
		Bitmap scaled = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - minLength) / 2, (bitmap.getHeight() - minLength) / 2, minLength, minLength);

		// createBitmap may return the same object when the crop covers the whole bitmap; the input
		// is recycled here only when a copy was made, and otherwise by scaled.recycle() below, so
		// it is recycled in both cases.
		if (scaled != bitmap) {
			bitmap.recycle();
		}

		// Once the input is recycled, the config is read from the crop instead.
		if (bitmap.isRecycled()) {
			result = Bitmap.createBitmap(minLength, minLength, scaled.getConfig());
		} else {
			result = Bitmap.createBitmap(minLength, minLength, bitmap.getConfig());
		}

		Canvas canvas = new Canvas(result);

		// Draw the bitmap with BitmapShader shader
		Paint paint = new Paint();

		BitmapShader bitmapShader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		paint.setShader(bitmapShader);
		paint.setAntiAlias(true);

		float roundPx = minLength / 2.0F;
		canvas.drawCircle(roundPx, roundPx, roundPx, paint);

		// Drawing is finished, so the crop is released and result is the only bitmap left.
		scaled.recycle();

		return result;
	}

	public static synchronized Bitmap loadSnapshot(Context context,
			String macAddress, int mode, int innumber) {

		String filePath ="";
		// Mode 3 reads an indexed file such as 001122334455-2SNPSHT; any other mode reads the
		// single per-device file.
		if(mode==3) {
			filePath = context.getFilesDir() +"/SnPShT/" + macAddress + "-"+innumber+"SNPSHT";
		} else {
			filePath = context.getFilesDir() +"/SnPShT/" + macAddress + "SNPSHT";
		}
		
		return loadBitmap(filePath);
	}

	private static synchronized Bitmap loadBitmap(String filePath) {

		File file = new File(filePath);

		// A missing file gives null; BitmapFactory also returns null for a file it cannot decode.
		if (file.exists() == false)
			return null;

		return BitmapFactory.decodeFile(filePath);
	}

	private static synchronized void saveSnapshotFile(Context context, Bitmap bitmap, int ori, String fileName) {

		// A null bitmap or an empty name writes nothing.
		if (bitmap == null || fileName == null || fileName.length() == 0)
			return;

		String filePath = context.getFilesDir() + "/SnPShT/";
		File snapshotFolder = new File(filePath);

		if (snapshotFolder.exists() == false) {
			snapshotFolder.mkdirs();
		}

		bitmap = scaleAndRotate(bitmap, ori);
		bitmap = centerCropSquare(bitmap);
		// circleCrop recycles its input and createBitmap may hand back the same object, so the
		// bitmap given to saveSnapshot may itself be recycled, e.g. an immutable 240x240 input
		// passes through both earlier steps unchanged.
		bitmap = circleCrop(bitmap);

		if (bitmap == null)
			return;

		File snapshotFile = new File(filePath + fileName);
		// deleteOnExit asks for the file to be removed when the VM exits normally.
		snapshotFile.deleteOnExit();

		try	{
			FileOutputStream fos = new FileOutputStream(snapshotFile);
			// PNG is lossless, so the quality value 80 is ignored; write errors are swallowed and
			// the method returns as if saved.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {}

		System.gc();
	}
	
	private static synchronized void saveSnapshotNamed(Context context,
			Bitmap bitmap, int ori, String fileName) {
		saveSnapshotFile(context, bitmap, ori, fileName);
	}

	/**
	 * Builds the same file names as loadSnapshot, so an image saved here is read back with the
	 * same macAddress, mode and innumber.
	 */
	public static synchronized void saveSnapshot(Context context, Bitmap bitmap, int ori, String macAddress, int mode, int innumber) {
		
		String fileName = "";
		
		if(mode==3) {
			fileName = macAddress +"-"+innumber+"SNPSHT";
			saveSnapshotNamed(context, bitmap, ori, fileName);
		} else {
			fileName = macAddress + "SNPSHT";
			saveSnapshotNamed(context, bitmap, ori, fileName);
		}
		
	}
}
