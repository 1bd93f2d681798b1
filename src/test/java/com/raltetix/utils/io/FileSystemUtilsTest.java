/*
 * Covers FileSystemUtils: renaming without overwriting, wildcard file search with and without
 * recursion, path normalising by text alone, and hashing a file versus a stream of the same bytes.
 */
package com.raltetix.utils.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.junit.jupiter.api.Test;

class FileSystemUtilsTest
{
	@Test
	void safeRenameTakesTheNextFreeNameAndRefusesAMissingFile() throws Exception
	{
		File folder = new File("safe-rename");
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		File target = new File(folder, "b");
		File source = new File(folder, "a");
		target.createNewFile();
		// Both b and b_1 already exist, so the rename has to skip both names.
		new File(folder, "b_1").createNewFile();
		source.createNewFile();

		// The result is the absolute form of the name actually used, here b_2.
		assertEquals(new File(folder, "b_2").getAbsoluteFile(), FileSystemUtils.safeRename(source, target, false));
		// The first call moved the source, so renaming it again throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> FileSystemUtils.safeRename(source, target));
	}

	@Test
	void searchFileDescendsIntoSubdirectoriesOnlyWhenAsked() throws Exception
	{
		File folder = new File("search");
		FileUtils.deleteDirectory(folder);
		new File(folder, "sub/deeper").mkdirs();
		for (String name : new String[] { "a.txt", "b.dat", "sub/c.txt", "sub/deeper/d.txt" })
			assertTrue(new File(folder, name).createNewFile());

		// Without recursion only a.txt matches, and the wildcard filters out b.dat.
		assertEquals(names("a.txt"), names(FileSystemUtils.searchFile(folder, new WildcardFileFilter("*.txt"), false)));
		assertEquals(names("a.txt", "c.txt", "d.txt"), names(FileSystemUtils.searchFile(folder, new WildcardFileFilter("*.txt"), true)));
		// A missing root folder and a plain file as the root both give an empty list rather than
		// an error.
		assertTrue(FileSystemUtils.searchFile(new File(folder, "missing"), new WildcardFileFilter("*"), true).isEmpty());
		assertTrue(FileSystemUtils.searchFile(new File(folder, "a.txt"), new WildcardFileFilter("*"), true).isEmpty());
	}

	@Test
	void normalizePathDropsTheSegmentsThatAParentOrTheCurrentFolderCancels() throws Exception
	{
		// The timeout fails the test instead of letting it hang if normalising loops on one of
		// these inputs.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// The .. cancels b and the . is dropped, so a/b/../c/./d becomes a/c/d.
			assertEquals("a/c/d", FileSystemUtils.normalizePath("a/b/../c/./d"));
			// Segments that only start with dots, such as .hidden and ..b, are kept as they are.
			assertEquals("/x/.hidden/y", FileSystemUtils.normalizePath("/x/.hidden/y"));
			// A .. right after the root has nothing to cancel and is kept.
			assertEquals("/../a", FileSystemUtils.normalizePath("/../a"));
			assertEquals("/x/..b", FileSystemUtils.normalizePath("/x/..b"));
		});
	}

	@Test
	void hashOfAStreamIsTheHashOfItsFile() throws Exception
	{
		File file = new File("hashed.txt");
		// The accented characters make multi-byte content, so both overloads must hash the same
		// raw bytes.
		Files.write(file.toPath(), "caffè, crème\n".getBytes("UTF-8"));
		try (FileInputStream in = new FileInputStream(file))
		{
			assertEquals(FileSystemUtils.calculateHashCode(file), FileSystemUtils.calculateHashCode(in));
		}
	}

	/**
	 * Reduces files to their names, so results compare regardless of order and folder.
	 */
	private static Set<String> names(List<File> files)
	{
		Set<String> names = new HashSet<String>();
		for (File file : files)
			names.add(file.getName());
		return names;
	}

	private static Set<String> names(String... names)
	{
		return new HashSet<String>(java.util.Arrays.asList(names));
	}
}
