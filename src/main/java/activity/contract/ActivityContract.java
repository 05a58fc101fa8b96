package activity.contract;

import app.oauth.DispatchAdapter;

import android.content.Context;
import android.content.Intent;

/**
 * Contract that turns an input into an intent and the returned intent into an output.
 *
 * @param <I> type of the input necessary to execute the call
 * @param <O> type of the parsed result
 */
public abstract class ActivityContract<I, O> {

    /**
     * Returns an intent to launch an activity for result using the provided input.
     *
     * @param context context used to start the activity
     * @param input   data necessary to start the call
     * @return an intent that can be used to launch an activity
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Creates optional launch options for the given input.
     * <p>
     * By default null is returned.
     *
     * @param context context used to start the activity
     * @param input   data necessary to start the call
     * @return optional launch options, or null
     */
    public DispatchAdapter createOptions(Context context, @SuppressWarnings("unused") I input) {
        // Null is the default, so subclasses that need no launch options need not override this,
        // and callers must accept null. The input is not read here, hence the suppressed warning.
        return null;
    }

    /**
     * Converts the result returned by the launched activity to an output type.
     *
     * @param intent     an intent returned by the launched activity
     * @param resultCode integer result code returned by the launched activity
     * @return parsed output
     */
    public abstract O parseResult(Intent intent, int resultCode);
}
