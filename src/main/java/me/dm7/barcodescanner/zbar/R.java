package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }
        public static final int borderAlpha = 2130968634;
        public static final int borderColor = 2130968635;
        public static final int borderLength = 2130968636;
        public static final int borderWidth = 2130968637;
        public static final int cornerRadius = 2130968707;
        public static final int finderOffset = 2130968741;
        public static final int laserColor = 2130968774;
        public static final int laserEnabled = 2130968775;
        public static final int maskColor = 2130968809;
        public static final int roundedCorner = 2130968842;
        public static final int shouldScaleToFill = 2130968851;
        public static final int squaredFinder = 2130968862;
    }

    public static final class color {
        private color() {
        }
        public static final int viewfinder_border = 2131099830;
        public static final int viewfinder_laser = 2131099832;
        public static final int viewfinder_mask = 2131099833;
    }

    public static final class integer {
        private integer() {
        }
        public static final int viewfinder_border_length = 2131361798;
        public static final int viewfinder_border_width = 2131361799;
    }

    public static final class styleable {
        private styleable() {
        }
        public static final int[] BarcodeScannerView = {2130968634, 2130968635, 2130968636, 2130968637, 2130968707, 2130968741, 2130968774, 2130968775, 2130968809, 2130968842, 2130968851, 2130968862};
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
    }
}
