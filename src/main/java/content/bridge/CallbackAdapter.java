package content.bridge;

import async.MessageCallback;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import app.oauth.DispatchAdapter;

import callback.ResultCallback;

import com.dravevio.chat.identity.IntegrityManager;

import inputmethod.InputContentInfoHolder;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal._UtilJvmKt;

import view.ContentInfoBuilder;
import view.ContentInfoBuilderCompat;
import view.InputConnectionCompatHelper;

import widget.InputTarget;

/**
 * One class covers several callback roles. In accept, kind selects the call. commitContent and
 * create ignore kind and cast target to the type they need.
 */
public final class CallbackAdapter implements ResultCallback, EventListener.Factory {
    public final int kind;
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object input) {
        // Kind 0 goes to the prime-token callback, and every other value to the prepare callback.
        switch (kind) {
            case 0:
                IntegrityManager.invokePrimeTokenCallback((MessageCallback) target, input);
                return;
            default:
                IntegrityManager.invokePrepareCallback((MessageCallback) target, input);
                return;
        }
    }

    public boolean commitContent(DispatchAdapter wrapper, int i, Bundle bundle) {
        InputTarget target = (InputTarget) this.target;
        int version = Build.VERSION.SDK_INT;
        // Flag bit 1 asks for permission on the content before it is passed on.
        if (version >= 25 && (i & 1) != 0) {
            try {
                ((InputContentInfoHolder) wrapper.target).requestPermission();
            } catch (Exception unused) {
                return false;
            }
            Parcelable contentInfo = (Parcelable) ((InputContentInfoHolder) wrapper.target).getInputContentInfo();
            // The caller's bundle is copied rather than changed; a null bundle gets a fresh one.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
        }
        InputContentInfoHolder InputContentInfoHolder = (InputContentInfoHolder) wrapper.target;
        ClipDescription description = InputContentInfoHolder.getDescription();
        ClipData.Item item = new ClipData.Item(InputContentInfoHolder.getContentUri());
        ClipData clip = new ClipData(description, item);
        ContentInfoBuilderCompat COMPAT;

        // Both branches build the content with source 2. API 31 and above use DispatchAdapter, and
        // older versions fill the builder fields directly.
        if (version >= 31) {
            COMPAT = new DispatchAdapter(clip, 2);
        } else {
            ContentInfoBuilder builder = new ContentInfoBuilder();
            COMPAT = builder;
            builder.clip = clip;
            builder.source = 2;

        }

        COMPAT.setLinkUri(InputContentInfoHolder.getLinkUri());
        COMPAT.setExtras(bundle);
        // Returns true only when the helper returns null.
        return InputConnectionCompatHelper.performReceiveContent(target, COMPAT.build()) == null;
    }


    @Override
    public EventListener create(Call call) {
        // A new listener is made for each call from the target listener and that call.
        return _UtilJvmKt.b((EventListener) target, call);
    }

}
