/*
 * Robolectric shadows that let a test run the real framework code for tabs and embedded
 * activities. Xml.parse is routed through the JDK's SAX parser. TabHost, its specs, TabActivity
 * and ActivityGroup get shadows that add no methods of their own. The activity shadow reads each
 * activity's real parent field, and the SDK sandbox check here answers false.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.widget.TabHost;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part under Robolectric: the device's expat parser for Xml.parse, and the
 * real TabHost in place of Robolectric's fakes, so MainActivity's tabs start their activities.
 */
public class HostShadows {

	@Implements(Xml.class)
	public static class XmlShadow {
		@Implementation
		public static void parse(String xml, ContentHandler handler) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness on, the handler's element callbacks receive local names and
			// namespace URIs, not only qualified names.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		}
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxShadow {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answering false keeps every started intent on the ordinary activity path.
			return false;
		}
	}

	/**
	 * TabActivity and ActivityGroup shadows extend this one, so the getParent override below
	 * covers them too.
	 */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@Implementation
		@Override
		protected Activity getParent() {
			// The framework sets mParent on activities embedded by an activity group, so a tab's
			// activity reports the group that holds it.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}
}
