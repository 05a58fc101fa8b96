package callback;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A task failure listener that hands the exception to onError.
 */
public interface ErrorCallback extends OnFailureListener {
    void onError(Exception e);

    @Override
    default void onFailure(Exception e) {
        onError(e);
    }
}
