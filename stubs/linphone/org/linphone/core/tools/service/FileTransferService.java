/* Stand-in for the Linphone SDK's FileTransferService: an Android service that BIA Phone's Kotlin helper stops. */
package org.linphone.core.tools.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FileTransferService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
