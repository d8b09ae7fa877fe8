package calvofen.com.sdk.firebase;

/**
 * Adds nothing; every behavior is inherited from the com.calvofen.push.firebase parent.
 */
@Deprecated
public class CalvofenFirebaseInstanceIDService extends com.calvofen.push.firebase.CalvofenFirebaseInstanceIDService {

}
