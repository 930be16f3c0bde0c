/*
 * Sets a view's alpha or X translation by one of two paths chosen by ViewTransformer.LEGACY_SDK:
 * when that flag is true the value goes through the view's ViewTransformer wrapper, otherwise the
 * nested helper calls the View's own setter directly.
 */
package animation;

import android.view.View;

import app.animation.ViewTransformer;

public final class AnimationCompat {

    public static void setViewAlpha(View view, float alpha){

        if (ViewTransformer.LEGACY_SDK) {
            ViewTransformer.getFor(view).setAlpha(alpha);
        } else {
            LegacyAnimationImpl.setAlpha(view, alpha);
        }
    }

    /**
     * The float passed here is applied as the X translation in both branches.
     */
    public static void setViewTranslationX(View view, float alpha){

        if (ViewTransformer.LEGACY_SDK) {
            ViewTransformer.getFor(view).setTranslationX(alpha);
        } else {
            LegacyAnimationImpl.setTranslationX(view, alpha);
        }
    }

    private static final class LegacyAnimationImpl {

        static void setAlpha(View view, float alpha){
            view.setAlpha(alpha);
        }

        static void setTranslationX(View view, float translationX){
            view.setTranslationX(translationX);
        }
    }
}
