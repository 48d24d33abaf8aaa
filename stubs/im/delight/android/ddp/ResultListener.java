// Stand-in for the Meteor DDP client library, which no registry here serves: the listener of a call.
package im.delight.android.ddp;

public interface ResultListener {
    void onSuccess(String result);

    void onError(String error, String reason, String details);
}
