/*
 * Shows the outcome of an AP-mode setup as a title, a message and pictures, all chosen by
 * setResult. The constructor only inflates the layout and looks up the views, so anything shown
 * before setResult is called comes from the layout. For each of the four handled codes, either the
 * one large device picture or the row of device and link pictures is visible, never both at once.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edilife.R;

public class APMode_ResultPage extends FrameLayout {


    private ImageView devBigImage;
    private LinearLayout photoLayout;
    private ImageView devImage;
    private ImageView routerLinkImage;
    private ImageView internetLinkImage;
    private TextView resultTitle;
    private TextView messageText;
    public APMode_ResultPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_result_page, this, true);

        //获取控件
        devBigImage=(ImageView)findViewById(R.id.m_ap_mode_result_img_dev_big);
        photoLayout=(LinearLayout)findViewById(R.id.m_ap_mode_result_lay_photo);
        devImage=(ImageView)findViewById(R.id.m_ap_mode_result_img_dev);
        routerLinkImage=(ImageView)findViewById(R.id.m_ap_mode_result_img_link_router);
        internetLinkImage=(ImageView)findViewById(R.id.m_ap_mode_result_img_link_internet);
        resultTitle=(TextView)findViewById(R.id.m_ap_mode_result_txt_Result);
        messageText=(TextView)findViewById(R.id.m_ap_mode_result_txt_message);
    }

    /**
     * Chooses the device image from dev, and the texts and visibility from result; a result other
     * than 0, 2, 4 or 6 changes only the images and leaves the texts and visibility as they were.
     */
    public void setResult(int dev, int result){
        // dev = 2 显示智能插座图片，其他显示 m_live 图片

        // result:
        // 0 = 设置成功
        // 2 = 设置成功，但无法连接互联网
        // 4 = 密码错误
        // 6 = 静态IP

        if(dev == 2){
            // The large picture and the small one in the row get the same image, so the right
            // device shows whichever view the result code makes visible.
            devBigImage.setImageResource(R.drawable.m_smartplug_orange);
            devImage.setImageResource(R.drawable.m_smartplug_orange);
        }else{
            devBigImage.setImageResource(R.drawable.m_live);
            devImage.setImageResource(R.drawable.m_live);

        }

        if(result == 0){
            resultTitle.setText(getContext().getString(R.string.m_setup_success));
            messageText.setText(getContext().getString(R.string.m_ap_mode_success));
            devBigImage.setVisibility(VISIBLE);
            photoLayout.setVisibility(INVISIBLE);
        }else if(result == 2){
            resultTitle.setText(getContext().getString(R.string.m_setup_success));
            messageText.setText(getContext().getString(R.string.m_ap_mode_no_internet));
            devBigImage.setVisibility(INVISIBLE);
            photoLayout.setVisibility(VISIBLE);
            routerLinkImage.setVisibility(INVISIBLE);
            internetLinkImage.setVisibility(VISIBLE);
        }else if(result == 4){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.m_ap_mode_password_error));
            devBigImage.setVisibility(INVISIBLE);
            photoLayout.setVisibility(VISIBLE);
            routerLinkImage.setVisibility(VISIBLE);
            internetLinkImage.setVisibility(VISIBLE);
        }else if(result == 6){
            // Sets the same visibility as code 4; only the message string differs.
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.m_ap_mode_static_ip));
            devBigImage.setVisibility(INVISIBLE);
            photoLayout.setVisibility(VISIBLE);
            routerLinkImage.setVisibility(VISIBLE);
            internetLinkImage.setVisibility(VISIBLE);
        }
    }
}
