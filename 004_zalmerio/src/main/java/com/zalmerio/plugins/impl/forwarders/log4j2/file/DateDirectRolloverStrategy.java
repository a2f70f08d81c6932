/*
 * A Log4j2 rollover strategy for direct-write rolling file appenders that gives the name of the
 * file being written and trims old files on each rollover. rollover takes the part of the file
 * pattern before its date conversion and lists the files in that directory whose names start with
 * that prefix. It orders them by last-modified time and deletes the oldest until at most maxFiles
 * remain. getCurrentFileName formats the pattern to get the name the appender writes to directly.
 * Instances come from the Builder, which Log4j2 fills from the maxFiles attribute and the
 * configuration.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.logging.log4j.core.appender.rolling.AbstractRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectFileRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.apache.logging.log4j.core.util.Integers;

@Plugin(name = "DateDirectRolloverStrategy", category = "Core", printObject = true)
public class DateDirectRolloverStrategy extends AbstractRolloverStrategy implements DirectFileRolloverStrategy {

    /**
     * Orders files oldest first by modification time; it holds no state, so one shared instance
     * serves every sort.
     */
    public static final FileDateComparator FILE_DATE_COMPARATOR = new FileDateComparator();

    /**
     * Create the DateDirectRolloverStrategy Builder.
     * @return The DateDirectRolloverStrategy Builder.
     */
    @PluginBuilderFactory
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Create the DateDirectRolloverStrategy.
     * @param maxFiles The maximum number of files to keep.
     * @param config The Configuration object.
     * @return A DateDirectRolloverStrategy.
     * @deprecated use {@link #newBuilder()}
     */
    @PluginFactory
    @Deprecated
    public static DateDirectRolloverStrategy createStrategy(@PluginAttribute("maxFiles") final String maxFiles, @PluginConfiguration final Configuration config) {
        // Kept for the older factory style and delegates to the builder, so both paths get the
        // same default and substitutor handling.
        return newBuilder().withMaxFiles(maxFiles).withConfig(config).build();
    }

    private final int maxFiles;
    /**
     * Name from the last getCurrentFileName call, reset by clearCurrentFileName; volatile so a
     * value written by one thread is visible to others. rollover uses a local of the same name,
     * not this field.
     */
    private volatile String currentFileName;
    /**
     * Constructs a date rollover strategy.
     * @param maxFiles The maximum number of files to keep.
     * @param strSubstitutor the property resolver
     */
    protected DateDirectRolloverStrategy(final int maxFiles, final StrSubstitutor strSubstitutor) {
        super(strSubstitutor);
        this.maxFiles = maxFiles;
    }

    /**
     * Returns a description with no synchronous or asynchronous action, so the manager keeps the
     * file name it already has; deleting old files is the only work done here.
     */
    @Override
    public RolloverDescription rollover(final RollingFileManager manager) throws SecurityException {

        String currentFileName = manager.getFileName();


        // get the file pattern:
        String pattern = manager.getPatternProcessor().getPattern();

        // Looks for "%d{" first and then "%date{". Example: "logs/app-%d{yyyy-MM-dd}.log" gives
        // the prefix "logs/app-". The index must be above 0, so a pattern that starts with the
        // date or has none (-1) skips cleanup, as does a maxFiles of 0 or less.
        int index = pattern.indexOf("%d{") >= 0 ? pattern.indexOf("%d{") : pattern.indexOf("%date{");


        if(index > 0 && maxFiles > 0) {
            pattern = pattern.substring(0, index);
            deleteBackupFiles(pattern);
        }



        return new RolloverDescriptionImpl(currentFileName, false, null, null);
    }

    /**
     * The last path segment of the prefix becomes the name filter and its parent the directory,
     * with a relative prefix resolved against the working directory. Example: with maxFiles 2 and
     * four matching files, the two oldest are deleted. The results of delete are not checked.
     */
    protected void deleteBackupFiles(String filePath) {

        if(maxFiles> 0) {
            File file = new File(filePath);
            String fName = file.getName();
            File directory = file.getAbsoluteFile().getParentFile();

            File[] files = directory.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(fName);
                }
            });

            // listFiles returns null when the directory cannot be read or is not a directory, so
            // both that and an empty match end the cleanup.
            if(files == null || files.length == 0) {
                return;
            }

            Arrays.sort(files, FILE_DATE_COMPARATOR);

            if(files.length > maxFiles) {
                int len = files.length - maxFiles;
                for(int i=0; i<len; i++) {
                    files[i].delete();
                }
            }


        }
    }

    protected static class FileDateComparator implements Comparator<File> {


        @Override
        public int compare(File o1, File o2) {
            long lastModified1 = o1.lastModified();
            long lastModified2 = o2.lastModified();
            // Compares the longs instead of subtracting them, so the sign is right for any values;
            // equal times give 0, and Arrays.sort keeps ties in their listed order because it is
            // stable for objects.
            if(lastModified1 > lastModified2) {
                return 1;
            }else if(lastModified1 <lastModified2) {
                return -1;
            }

            return 0;
        }
    }



    @Override
    public String toString() {
        return "DateRolloverStrategy(maxFiles=" + maxFiles + ")";
    }

    @Override
    public String getCurrentFileName(RollingFileManager manager) {
        // Formats the pattern for index 0 through the substitutor, then removes any compression
        // suffix that suffixLength finds, such as ".gz", so the active file is written
        // uncompressed.
        final StringBuilder buf = new StringBuilder(255);
        manager.getPatternProcessor().formatFileName(strSubstitutor, buf, true, 0);
        final int suffixLength = suffixLength(buf.toString());
        if (suffixLength > 0) {
            buf.delete(buf.length() - suffixLength, buf.length());
        }
        final String name = buf.toString();
        currentFileName = name;

        return currentFileName;
    }

    @Override
    public void clearCurrentFileName() {
        this.currentFileName = null;
    }

    public static class Builder implements org.apache.logging.log4j.core.util.Builder<DateDirectRolloverStrategy> {
        @PluginBuilderAttribute("maxFiles")
        private String maxFiles;

        @PluginConfiguration
        private Configuration config;


        @Override
        public DateDirectRolloverStrategy build() {
            // maxFiles falls back to 2 when the attribute is absent or empty.
            int max = 2;
            max = Integers.parseInt(this.maxFiles, max);

            // Without a configuration, a new substitutor is used, so the strategy never receives a
            // null one.
            final StrSubstitutor nonNullStrSubstitutor = this.config != null ? this.config.getStrSubstitutor() : new StrSubstitutor();

            return new DateDirectRolloverStrategy(max, nonNullStrSubstitutor);
        }

        /**
         * Gets the maximum number of files to keep.
         *
         * @return the maximum number of files to keep
         */
        public String getMaxFiles() {
            return this.maxFiles;
        }

        /**
         * Sets the maximum number of files to keep.
         * @param maxFiles the maximum number of files to keep before deleting files
         * @return this builder
         */
        public Builder withMaxFiles(final String maxFiles) {
            this.maxFiles = maxFiles;
            return this;
        }

        public Configuration getConfig() {
            return this.config;
        }

        /**
         * Sets the configuration.
         *
         * @param config the configuration
         * @return this builder
         */
        public Builder withConfig(final Configuration config) {
            this.config = config;
            return this;
        }
    }

}
