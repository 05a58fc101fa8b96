package content.bridge;

import async.MessageCallback;

import callback.ResultCallback;

import com.dravevio.chat.identity.IntegrityManager;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * One class covers several callback roles. In accept, kind selects the call. create ignores kind
 * and casts target to the type it needs.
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

    @Override
    public EventListener create(Call call) {
        // The target listener serves every call.
        return (EventListener) target;
    }

}
