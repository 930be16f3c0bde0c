/*
 * Implements ZXing's ResultPointCallback by handing every candidate point reported during decoding
 * to the single ViewfinderView given at construction, with no filtering or storage.
 */
package viewfinder;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.ns.greg.library.barcodecodec.widget.ViewfinderView;

// 발견된 결과 포인트를 ViewfinderView에 전달하는 콜백 클래스.
public final class ViewfinderResultCallback implements ResultPointCallback
{
    private final ViewfinderView viewfinder;

    public ViewfinderResultCallback(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point)
    {
        viewfinder.a(point);
    }
}
