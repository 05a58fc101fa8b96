package callback;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * A task success listener that hands the result to accept.
 */
public interface ResultCallback extends OnSuccessListener<Object> {
    void accept(Object input);

    @Override
    default void onSuccess(Object result) {
        accept(result);
    }
}
