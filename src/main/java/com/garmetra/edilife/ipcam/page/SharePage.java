/*
 * Builds a QR code from which another phone can add this camera. loadDeviceInfo puts the device
 * ID, MAC, credentials, name, model, a fixed vendor and a GMT timestamp into a JSON string and
 * encrypts it through the database manager. initView then encodes that text as a 300x300 QR
 * bitmap. The constructor must call them in this order and then shows an alert. onSave writes the
 * bitmap to the gallery.
 */
package com.garmetra.edilife.ipcam.page;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.garmetra.edilife.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;

import app.media.GalleryImageSaver;

import app.model.AppLog;
import app.model.AppState;

public class SharePage extends MyFrameLayout {
    private MainFrame frame;
    private String logTag = "SharePage";
    private Boolean debugEnabled = false;
    private Context context;
    private ImageView qrImageView;
    private String deviceId,macAddress,username,password,deviceName,deviceModel,extraInfo;
    private String qrContent,timeStamp;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Bitmap qrBitmap;

    public SharePage(MainFrame mainFrame) {
        super(mainFrame.getContext());
        this.frame =  mainFrame;
        this.context = mainFrame.getContext();
        loadDeviceInfo();
        initView();
        showError(getResources().getString(R.string.ic_camera_share_alert_msg)+"\n"+getResources().getString(R.string.ic_camera_share_alert_msg1));
    }


    /**
     * Returns null for an empty string. A hints table is passed to the encoder only when a
     * character above 255 is found, and null otherwise. Each module of the BitMatrix becomes one
     * pixel, with set modules and clear modules getting two different ARGB values.
     */
    private Bitmap encodeQrCode(String str, BarcodeFormat barcodeFormat, int qrWidth, int qrHeight) throws WriterException {
        if (str.length() == 0) {
            return null;
        }
        String strSetting = null;
        for (int index = 0; index < str.length(); index++) {
            if (str.charAt(index) > 255) {
                strSetting = "UTF-8";
                break;
            }
        }
        Hashtable hashtable = strSetting != null ? new Hashtable() : null;
        BitMatrix bitMatrix = new QRCodeWriter().encode(str, barcodeFormat, qrWidth, qrHeight, hashtable);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[rowOffset + x] = bitMatrix.get(x, y) ? -16777216 : -1;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void initView() {
        LayoutInflater.from(context).inflate(R.layout.ic_share_page, this, true);
        qrImageView = findViewById(R.id.qrcode);
        try {
            this.qrBitmap = encodeQrCode(this.qrContent, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // The image view is left empty when encoding fails or the content is empty.
        if (this.qrBitmap != null) {
            this.qrImageView.setImageBitmap(this.qrBitmap);
        }
    }

    public void loadDeviceInfo(){
        if (appState == null) {
            return;
        }
        deviceId = AppState.duid;
        macAddress = AppState.deviceMac;
        username = AppState.username;
        password = AppState.password;
        deviceName = AppState.cameraName;
        deviceModel = AppState.modelName;
        extraInfo = AppState.firmwareVersion;
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        // For example, a save at 14:05:09 GMT gives a time field of the form "yyyy-MM-dd
        // 14:05:09".
        timeStamp = dateFormat.format(Long.valueOf(System.currentTimeMillis()));
        qrContent = "{\"devid\": \""+deviceId+"\", \"mac\": \""+macAddress+
                    "\", \"username\": \""+username+"\", \"password\": \""+password+
                    "\", \"name\": \""+deviceName+"\", \"model\": \""+deviceModel+
                    "\", \"vendor\": \"GARMETRA\", \"time\": \""+timeStamp+"\" }";
        if(debugEnabled)AppLog.logDebug("strQrcode="+qrContent);
        // Only the encrypted text is encoded into the QR image.
        qrContent = AppState.databaseManager.encrypt(qrContent);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void setBtnStyle(int pageId) {
        styleButton(frame.rightButton,R.drawable.ic_save_sd, 0,true);
    }

    @Override
    public void onDataReceived(int reqType, int status, byte[] chunk, int size) {

    }

    @Override
    public void onPageLeave() {
        frame.leftButton.setEnabled(false);
        setAction(getContext(), "action.back");
        AppLog.currentPage = 5;
    }

    @Override
    public void setTitle() {
        frame.titleText.setText(R.string.ic_setting_camera_share_qr);
    }

    @Override
    public void onSave() {
        // Without the storage permission on API 23 and later, this only sends the request with
        // code 201, and the user must tap save again once it is granted.
        if (AppLog.sdkVersion >= Build.VERSION_CODES.M && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
            ActivityCompat.requestPermissions(frame.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
        } else if (this.qrBitmap != null) {
            // The image is named "Shared_" + deviceName + "_QRCode". A null result from the saver
            // shows the no-storage message.
            if (GalleryImageSaver.saveBitmapToGallery(getContext(), getContext().getResources().getString(R.string.app_name), "Shared_" + this.deviceName + "_QRCode", this.qrBitmap) != null) {
                Toast.makeText(getContext(), getResources().getText(R.string.ic_function_snapshot_save), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getResources().getText(R.string.ic_function_snapshot_no_sdcard), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void updatePage() {
        AppLog.currentPage =  getPageIndex(getClass().getSimpleName());
    }

}
