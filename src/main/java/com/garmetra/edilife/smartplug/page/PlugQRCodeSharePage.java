/*
 * Builds an encrypted QR code that carries a device's identity, credentials, name, model and a GMT
 * timestamp, and shows it on a page that can save it to the gallery. buildContent assembles and
 * encrypts the text, showQrCode turns it into a 500×500 bitmap through ZXing, and the save button
 * writes that bitmap to a folder named after the device label. refreshView rebuilds both the text
 * and the image each time and then shows an alert dialog.
 */
package com.garmetra.edilife.smartplug.page;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.cgi.DialogFactory;
import app.cgi.ViewHelper;
import app.mainframe.MainFragment;
import app.media.GalleryImageSaver;
import app.state.DeviceState;

import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PlugQRCodeSharePage extends BasePage {

	private MainFragment mainFragment;
	private ImageView qrImageView;

	private String qrContent;
	private Bitmap qrBitmap;

	public PlugQRCodeSharePage(MainFragment mainFragment) {
		super(mainFragment.getActivity().getApplicationContext());
		this.mainFragment = mainFragment;

		// Built here but only drawn in refreshView, which rebuilds it so the timestamp is fresh.
		buildContent();
		setupViews();
	}

	public void setupViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.sp_share_page, this, true);
		qrImageView = (ImageView) findViewById(R.id.sp_share_qrcode_image);
	}

	@Override
	public void setBtnStyle(int color) {
		// Only the right (save) button is styled; the others keep whatever state they were left
		// in.
		ViewHelper.updateButtonState(mainFragment.rightButton, R.drawable.ic_save_sd, View.VISIBLE, color);
	}

	@Override
	public void setTitle() {
		ViewHelper.fadeOutAndSetResource(mainFragment.titleText, R.string.ic_setting_camera_share_qr);
	}

	@Override
	public void refreshView() {
		buildContent();
		showQrCode();

		// The dialog is shown after the image is set, each time the page is refreshed.
		if (mainFragment != null) DialogFactory.createBuilder(new Bundle()).setTitleRes(R.string.ic_setting_camera_share_qr).setMessage(R.string.ic_camera_share_alert_msg).setPositiveButtonRes(R.string.m_ok).show(this, mainFragment.getFragmentManager(), "Message");
	}

	@Override
	public void onEditButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		ViewHelper.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
	}

	@Override
	public void onRightButtonClick() {
		// Storage permission is only needed below API 33
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// The call returns without saving; the user must tap save again once permission is
				// granted.
				ActivityCompat.requestPermissions(mainFragment.getActivity(), new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 123);
				return;
			}
		}

		if (qrBitmap != null) {
			String folderName = "Shared_" + DeviceState.getInstance().deviceLabel + "_QRCode";

			// A null result from saveBitmapToGallery is reported with the no-storage message.
			if (GalleryImageSaver.saveBitmapToGallery(getContext(), mainFragment.getResources().getString(R.string.app_name) , folderName, qrBitmap) != null) Toast.makeText(getContext(), getResources().getText(R.string.ic_function_snapshot_save), Toast.LENGTH_SHORT).show();
			else Toast.makeText(getContext(), getResources().getText(R.string.ic_function_snapshot_no_sdcard), Toast.LENGTH_SHORT).show();
		}
	}

	private Bitmap createQrBitmap(@NonNull String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
		// Gives null for empty input, which showQrCode takes as "nothing to show".
		if (contents.isEmpty()) return null;

		// Only request UTF-8 when the text has characters outside Latin-1
		String encoding = null;
		for (int i = 0; i < contents.length(); ++i) {
			// For example "é" (0xE9) needs no hint, but any character above 0xFF sets UTF-8 and
			// ends the scan.
			if (contents.charAt(i) > 0xFF) {
				encoding = "UTF-8";
				break;
			}
		}

		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new HashMap<>(2);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		// The result may not be exactly the requested size, so the bitmap takes its size from the
		// matrix.
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, desiredWidth, desiredHeight, hints);

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; ++y) {
			// Row-major layout: pixel (x, y) sits at y*width + x, with set modules opaque black
			// and others opaque white.
			int offset = y * width;
			for (int x = 0; x < width; ++x) {
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private void showQrCode() {
		try {
			qrBitmap = createQrBitmap(qrContent, BarcodeFormat.QR_CODE, 500, 500);
			// On a null bitmap the view keeps its previous image; on a WriterException qrBitmap
			// also keeps its previous value.
			if (qrBitmap != null) qrImageView.setImageBitmap(qrBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	public void buildContent() {
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The timestamp is in GMT whatever the phone's zone, for example "2000-01-01 08:30:00" for
		// 08:30 GMT.
		simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = simpledateformat.format(System.currentTimeMillis());

		// The fields are written into a flat JSON object as they are, without escaping.
		qrContent = "{\"devid\": \"" + mainFragment.getDeviceUid() + "\", \"mac\": \"" + DeviceState.getInstance().deviceMac + "\", \"username\": \"" + DeviceState.getInstance().deviceUsername + "\", \"password\": \"" + DeviceState.getInstance().devicePassword + "\", \"name\": \"" + DeviceState.getInstance().deviceLabel + "\", \"model\": \"" + DeviceState.getInstance().deviceModel + "\", \"time\": \"" + date + "\" }";
		// The encrypted string is what gets encoded, so only a reader that can decrypt it sees the
		// JSON.
		qrContent = DatabaseManager.getInstance(getContext()).encrypt(qrContent);
	}
}
