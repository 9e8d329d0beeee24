// Stand-in that removes Robolectric's own shadow of android.nfc.tech.BasicTagTechnology (named in
// robolectric.properties), whose connect() and close() never reach the Tag: with it gone, the platform's
// own connect, close and transceive talk to the stand-in card, Ntag216.
package standin;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class PlatformTagTechnology {
}
