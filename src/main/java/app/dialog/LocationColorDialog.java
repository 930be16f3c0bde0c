/*
 * Inflates a colour-picker dialog layout and exposes a back button and twelve FrameLayout
 * swatches, one per colour, as public fields. It sets no listeners itself, so the caller attaches
 * click handlers to the swatches and the back button after onCreate has run. Until then every
 * field is null.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garmetra.edilife.R;

public class LocationColorDialog extends Dialog {
    public ImageButton backButton;

    /**
     * Each swatch field is bound to the layout id carrying the same colour name; if the layout
     * lacks that id, findViewById returns null and so does the field.
     */
    public FrameLayout pinkLayout;
    public FrameLayout redLayout;
    public FrameLayout orangeLayout;
    public FrameLayout lightOrangeLayout;
    public FrameLayout greenLayout;
    public FrameLayout lightGreenLayout;
    public FrameLayout darkGreenLayout;
    public FrameLayout lightBlueLayout;
    public FrameLayout blueLayout;
    public FrameLayout purpleLayout;
    public FrameLayout lightPurpleLayout;
    public FrameLayout darkPinkLayout;

    public LocationColorDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All fields below depend on this layout; setting any other content view would leave them
        // null.
        this.setContentView(R.layout.m_dialog_location_color);

        backButton = (ImageButton) findViewById(R.id.m_location_color_dlg_btn_back);

        pinkLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_pink);
        redLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_red);
        orangeLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_orange);
        lightOrangeLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_light_orange);
        greenLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_green);
        lightGreenLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_light_green);
        darkGreenLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_dark_green);
        lightBlueLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_light_blue);
        blueLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_blue);
        purpleLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_purple);
        lightPurpleLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_light_purple);
        darkPinkLayout = (FrameLayout) findViewById(R.id.m_location_color_dlg_lay_dark_pink);
    }
}
