package ixvilor.movil.simmosca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileFunctionsTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void escribeEnDescargasYLeeYBorraArchivosDeLaApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidFileFunctions.setFileValue("capturas.csv", "a,b\n", context));
		assertTrue(AndroidFileFunctions.appendFileValue("capturas.csv", "1,2\n", context));
		File descarga = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "capturas.csv");
		assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(descarga.toPath()), "UTF-8"));

		FileOutputStream fos = context.openFileOutput("config.txt", Context.MODE_PRIVATE);
		fos.write("uno\ndos".getBytes());
		fos.close();
		assertEquals("uno\ndos\n", AndroidFileFunctions.getFileValue("config.txt", context));
		AndroidFileFunctions.deleteFile("config.txt", context);
		assertNull(AndroidFileFunctions.getFileValue("config.txt", context));
	}
}
