package de.galtalio.fuxx_student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.nio.file.Paths;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;
import util.AppSettings;
import util.ReadData;
import util.Student;

/**
 * Base of the app's tests: the shadows below let the real TabHost and LocalActivityManager run each
 * tab's activity, and the helpers start the school server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.ParentActivity.class, AppTest.RealActivityGroup.class, AppTest.RealTabActivity.class,
		AppTest.RealTabHost.class, AppTest.RealTabSpec.class, AppTest.NoSandboxActivity.class })
public abstract class AppTest {
	protected SchoolServer server;

	/** Starts the stand-in on a free port and points the app at it, as a login would. */
	protected SchoolServer startServer() throws java.io.IOException {
		server = SchoolServer.start(0, Paths.get("stubs/server/school-data.json"));
		ReadData.setServer("http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** Saves a student as a login leaves it. */
	protected static void saveStudent(int id, String firstName, String password, String classes, String license, int teacherId) {
		Student s = new Student();
		s.id = id;
		s.firstName = firstName;
		s.lastName = "Mustermann";
		s.password = password;
		s.classes = classes;
		s.drivingLicense = license;
		s.teacherId = teacherId;
		AppSettings.saveStudent(s);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Runs the main looper until the condition holds (answers of the app's AsyncTasks arrive there). */
	protected static <T> T idleUntil(Supplier<T> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = condition.get();
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@RealObject Activity real;

		/** A tab's activity gets its parent from the real mParent field, set by LocalActivityManager. */
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
