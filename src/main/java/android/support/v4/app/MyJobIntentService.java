package android.support.v4.app;

/**
 * The app's base of the widget refresh services: a support JobIntentService, whose enqueueWork,
 * onHandleWork and onStopCurrentWork they use as they are.
 */
public abstract class MyJobIntentService extends JobIntentService {
}
