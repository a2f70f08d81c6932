/*
 * Holds the settings for syncing one logs directory and converts them to and from a
 * SyncLogsDirectory XML element. setConfiguration reads attributes and optional child elements
 * into the fields. getConfiguration writes them back, leaving out values that are still at their
 * unset markers (null, -1, or false for fullSync). getFileFilterConfiguration turns the stored
 * filter settings into a FileFilterConfiguration. A parent repository scan configuration can be
 * attached after loading through setParentLogsRepositoryScanConfig.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.automation.tasks.scan.ScanFileFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

@Getter @Setter @NoArgsConstructor
public class SyncLogsDirectoryConfiguration implements Serializable {
  private static final long serialVersionUID = 9010462929042480100L;
  
  public static final String SYNC_LOGS_DIRECTORY_TAG         = "SyncLogsDirectory";
  public static final String SYNC_LOGS_DIRECTORY_SPELL_TAG   = "SyncLogsDirectory";
  
  public static final String ATT_FILES_TO_INCLUDE = "filesToInclude";
  public static final String ATT_FILES_TO_EXCLUDE = "filesToExclude";
  public static final String ATT_DIRECTORIES_TO_INCLUDE =  "directoriesToInclude";
  public static final String ATT_DIRECTORIES_TO_EXCLUDE =  "directoriesToExclude";
  public static final String ATT_DIRECTORIES_TO_HIDE = "directoriesToHide";
  public static final String ATT_SUBDIRS_SCAN_LEVEL =  "subdirsScanLevel";
    
  public static final String TIME_INTERVAL_ATT = "timeInterval";
  public static final String TIME_INTERVAL_UNIT_ATT   = "timeIntervalUnit";
  public static final String CONDENSE_LOGS_TREE_ATT    = "condenseLogsTree";
  public static final String FILE_SUFFIXES_TO_IGNORE_ATT   = "fileSuffixesToIgnore";
  public static final String FILE_PATTERNS_TO_KEEP_ATT   = "filePatternsToKeep";
  
  public static final String SYNC_DIRECTORY_ATT = "syncDirectory";
  public static final String KEY_ATT = "key";
  public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
  public static final String MARK_COMPLETED_TIME_ATT = "markCompletedTime";
  public static final String FULL_SYNC_ATT = "fullSync";
  
  public static final String REGEXP_PREFIX="regexp:";
  
  protected FilenameFilter fileNameFilter = null;
  protected FileFilter fileFilter = null;
  
  protected String filesToInclude = "";
  protected String filesToExclude = "";
  protected String directoriesToInclude =  "";
  protected String directoriesToExclude =  "";
  protected String directoriesToHide = "";
  /**
   * Default depth when the attribute is absent; setConfiguration falls back to the same 1000.
   */
  protected int subdirsScanLevel =  1000;
  
  /**
   * -1 marks no interval; getConfiguration writes the interval and its unit only when it differs
   * from -1.
   */
  protected int timeInterval = -1;
  protected String timeIntervalUnit = null;
  protected boolean useFilter = false;

  protected boolean useRegexForInclude = false;
  protected boolean useRegexForExclude = false;
  
  protected boolean condenseTree = false;
  
  protected ScanFileFilter scanFileFilter = null;
  protected String fileSuffixesToIgnore = null;
  protected String filePatternsToKeep = null;
  
  protected String repositoryDirectory = "";
  protected String key = null;
  
  protected String syncDirectory = "";
  /**
   * Transient, so it is not serialized with the rest of the object; it is rebuilt from XML by
   * setConfiguration or created by setParentLogsRepositoryScanConfig.
   */
  protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;

  /**
   * -1 means unset, and the value is then left out of the written XML.
   */
  protected long markCompletedTime = -1;
  protected boolean fullSync = false;
  
  /**
   * Has no accessors; it is true only when setConfiguration found a local scan configuration in
   * the element, so a configuration created just to carry a parent is not written back.
   */
  @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
  protected boolean localScanConf = false;

  
  /**
   * Overwrites each field read here with the attribute or its fallback, so a missing attribute
   * resets an earlier value; fullSync and scanFileFilter are the exceptions. The four
   * include/exclude patterns go through fetchPathElemLowerUnlessRegex, so an absent attribute
   * yields null rather than the empty-string field default.
   */
  public void setConfiguration(Element elem){
    setFilesToInclude(fetchPathElemLowerUnlessRegex(elem, ATT_FILES_TO_INCLUDE));
    setFilesToExclude(fetchPathElemLowerUnlessRegex(elem, ATT_FILES_TO_EXCLUDE));
    
    setDirectoriesToInclude(fetchPathElemLowerUnlessRegex(elem, ATT_DIRECTORIES_TO_INCLUDE));
    setDirectoriesToExclude(fetchPathElemLowerUnlessRegex(elem, ATT_DIRECTORIES_TO_EXCLUDE));
    setDirectoriesToHide(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_HIDE, null));
    
    setSubdirsScanLevel(XMLUtil.getAttribute(elem, ATT_SUBDIRS_SCAN_LEVEL, 1000));
    
    setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, -1));
    setTimeIntervalUnit(XMLUtil.getAttribute(elem, TIME_INTERVAL_UNIT_ATT, null));
        
    setCondenseTree(XMLUtil.getAttribute(elem, CONDENSE_LOGS_TREE_ATT, false));
    
    setFileSuffixesToIgnore(XMLUtil.getAttribute(elem,  FILE_SUFFIXES_TO_IGNORE_ATT, null));
    setFilePatternsToKeep(XMLUtil.getAttribute(elem,  FILE_PATTERNS_TO_KEEP_ATT, null));
    
    setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
    
    setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
    
    setMarkCompletedTime(XMLUtil.getAttribute(elem, MARK_COMPLETED_TIME_ATT, -1));
    
    // Falls back to the current value, so a missing attribute leaves fullSync unchanged; only a
    // case-insensitive "true" sets it, and any other text clears it.
    setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));
    
    // The filter is replaced only when a ScanFileFilter child exists; without one the previous
    // filter stays.
    Element e = XMLUtil.getFirstElementByTagName(elem, "ScanFileFilter");
    if (e != null) {
      ScanFileFilter scanFileFilter = new ScanFileFilter();
      scanFileFilter.setConfiguration(e);
      setScanFileFilter(scanFileFilter);
    }
    
    setSyncDirectory(XMLUtil.getAttribute(elem, SYNC_DIRECTORY_ATT, ""));
        
    // Replaces any configuration attached earlier, including one made by
    // setParentLogsRepositoryScanConfig, so a parent has to be set after this call.
    logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
    localScanConf = logsRepositoryScanConfig != null;
  }
  
  /**
   * Builds a new element from doc; null string fields are omitted, while subdirsScanLevel and
   * condenseLogsTree are always written.
   */
  public Element getConfiguration(Document doc){
    Element elem = doc.createElement(SYNC_LOGS_DIRECTORY_TAG);
    
    if (getFilesToInclude()!= null) elem.setAttribute(ATT_FILES_TO_INCLUDE, getFilesToInclude());
    if (getFilesToExclude()!= null) elem.setAttribute(ATT_FILES_TO_EXCLUDE, getFilesToExclude());
    if (getDirectoriesToInclude()!= null) elem.setAttribute(ATT_DIRECTORIES_TO_INCLUDE, getDirectoriesToInclude());
    if (getDirectoriesToExclude()!= null) elem.setAttribute(ATT_DIRECTORIES_TO_EXCLUDE, getDirectoriesToExclude());
    if (getDirectoriesToHide()!= null) elem.setAttribute(ATT_DIRECTORIES_TO_HIDE, getDirectoriesToHide());
    if (getKey() != null) elem.setAttribute(KEY_ATT, getKey());
    
    elem.setAttribute(ATT_SUBDIRS_SCAN_LEVEL, String.valueOf(getSubdirsScanLevel()));
    
    if (timeInterval != -1) {
      elem.setAttribute(TIME_INTERVAL_ATT, String.valueOf(timeInterval));
      elem.setAttribute(TIME_INTERVAL_UNIT_ATT, timeIntervalUnit);
    }
    
    elem.setAttribute(CONDENSE_LOGS_TREE_ATT, String.valueOf(isCondenseTree()));
    
    if (getFileSuffixesToIgnore() != null) {
      elem.setAttribute(FILE_SUFFIXES_TO_IGNORE_ATT, getFileSuffixesToIgnore());
    }
    
    if (getFilePatternsToKeep() != null) {
      elem.setAttribute(FILE_PATTERNS_TO_KEEP_ATT, getFilePatternsToKeep());
    }
    
    // Written only when true; because setConfiguration keeps the current value when the attribute
    // is missing, false round-trips as the attribute being absent.
    if (isFullSync()) {
      elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));
    }
    
    if (scanFileFilter != null) {
      Element e = scanFileFilter.getConfiguration(doc);
      if (e != null) elem.appendChild(e);
    }
    
    if (getSyncDirectory() != null) elem.setAttribute(SYNC_DIRECTORY_ATT, getSyncDirectory());
    if (getRepositoryDirectory() != null) elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());

    // Only a configuration read from the element is written; one built just to hold a parent is
    // skipped.
    if (localScanConf && logsRepositoryScanConfig != null){
      Element e = logsRepositoryScanConfig.getConfiguration(doc);
      if (e != null) elem.appendChild(e);
    }
    
    if (markCompletedTime != -1) elem.setAttribute(MARK_COMPLETED_TIME_ATT, String.valueOf(markCompletedTime));
    
    return elem;
  }
  
  
  /**
   * Takes its base configuration from scanFileFilter when that is set, passing it filesToExclude;
   * otherwise it uses a non-empty filesToExclude alone. Returns null when neither applies and no
   * default date filter exists.
   */
  public FileFilterConfiguration getFileFilterConfiguration(){
    FileFilterConfiguration fileFilterConfiguration = null; 
        
    if (scanFileFilter != null ){
      fileFilterConfiguration = scanFileFilter.createFileFilterConfiguration(filesToExclude);
    }
    else if (filesToExclude != null && !filesToExclude.isEmpty()) {
      fileFilterConfiguration = new FileFilterConfiguration();
      fileFilterConfiguration.setFilesToExclude(filesToExclude);
    }
    
    // The default date filter is added only where the base has none, so a date filter coming from
    // scanFileFilter takes precedence.
    DateFilter dateFilter = DateFilterHelper.createDefaultDateFilter(null);
      
    if (dateFilter != null) {
      if (fileFilterConfiguration == null) fileFilterConfiguration = new FileFilterConfiguration();
      if (fileFilterConfiguration.getDateFilter() == null) fileFilterConfiguration.setDateFilter(dateFilter);
    } 

    return fileFilterConfiguration;    
  }
  
  
  /** Maps a time unit description to a date filter time type, -1 when unknown. */
  protected int getDateFilterTimeType(String timeUnit){
    // Example: a description that DateUtil maps to 3600000 ms gives 2, while a value such as 1000
    // ms matches no branch and also gives -1.
    long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
    
    if (timeUnitMs == -1) {
      return -1;
    }
    else if (timeUnitMs == 86400000L) { // day
      return 0;
    }
    else if (timeUnitMs == 60000L) { // minute
      return 1;
    }
    else if (timeUnitMs == 3600000L) { // hour
      return 2;
    }
    else if (timeUnitMs == 604800000L) { // week
      return 3;
    }
    else if (timeUnitMs == 2592000000L){ // 30 days
      return 4;
    }
    
    return -1;
  }
  
  /**
   * A null parent is ignored; otherwise an empty local configuration is created if needed.
   * localScanConf stays unchanged, so the created configuration is not serialized.
   */
  public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent){
    if (parent == null) return;
    if (logsRepositoryScanConfig == null) logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
    logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
  }
  
  protected String fetchPathElemLowerUnlessRegex(Element elem, String attr){
    String rawVal = XMLUtil.getAttribute(elem, attr, null); 
    return (rawVal != null && !rawVal.startsWith(REGEXP_PREFIX) ? rawVal.toLowerCase() : rawVal);
  }
  
}
