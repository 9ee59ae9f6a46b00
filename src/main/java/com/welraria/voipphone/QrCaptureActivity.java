package com.welraria.voipphone;

import com.journeyapps.barcodescanner.CaptureActivity;

/** QR scanner screen based on the ZXing embedded CaptureActivity. */
public class QrCaptureActivity extends CaptureActivity {
}
