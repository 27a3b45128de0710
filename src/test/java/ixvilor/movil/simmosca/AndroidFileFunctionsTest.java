/*
 * Checks that AndroidFileFunctions writes, appends to, reads and deletes a named file in the
 * public Downloads folder while external storage is mounted. It also checks that writing fails
 * once the storage is read-only.
 */
package ixvilor.movil.simmosca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileFunctionsTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void guardaLeeYBorraEnDescargas() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidFileFunctions.setFileValue("capturas.csv", "a,b\n", context));
		// The append goes after the header written above, so the read-back holds both lines in
		// order.
		assertTrue(AndroidFileFunctions.appendFileValue("capturas.csv", "1,2\n", context));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "capturas.csv").exists());
		assertEquals("a,b\n1,2\n", AndroidFileFunctions.getFileValue("capturas.csv", context));
		AndroidFileFunctions.deleteFile("capturas.csv", context);
		assertNull(AndroidFileFunctions.getFileValue("capturas.csv", context));

		// A read-only state must refuse the write, and since the file was deleted just above, no
		// older copy can be read back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(AndroidFileFunctions.setFileValue("capturas.csv", "a,b\n", context));
		assertNull(AndroidFileFunctions.getFileValue("capturas.csv", context));
	}
}
