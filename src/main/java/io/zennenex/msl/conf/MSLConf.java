/*
 * Loads the license library's settings once, when the class is first used, from an XML file into a
 * fixed set of enum keys, then serves them as strings or as parsed numbers and booleans. The
 * static block indexes every key by name before reading the file, because reading looks keys up by
 * name. Each key's current value lives in a mutable enum field, so a value set from the file or
 * through setConfValue is seen by every later getter call in the process.
 */
package io.zennenex.msl.conf;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.log4j.Logger;

public class MSLConf {

  /**
   * Not final: initialize replaces it with the bare name msl-site.xml when the absolute file is
   * absent.
   */
  private static String MSL_CONFIG_FILE_PATH = "/etc/zennenex/conf/msl-site.xml";

  private static Logger logger = Logger.getLogger(MSLConf.class);

  /**
   * Maps each key's dotted name, such as tls.check.interval, to its enum constant; filled before
   * initialize runs.
   */
  private static final Map<String, ConfVars> vars = new HashMap<String, ConfVars>();

  static {
    for (ConfVars confVar : ConfVars.values()) {
      vars.put(confVar.varname, confVar);
    }
    // An IllegalArgumentException from a badly typed value escapes this block, so the class fails
    // to initialize.
    initialize();
  }


  /**
   * The constructor chosen by the Java type of the default fixes valType, for example 10000L picks
   * the long constructor and VarType.LONG.
   */
  public enum ConfVars {
    TLS_SERVER_URL("tls.server.url", "", "tls server url"),
    TLS_CA_FILEPATH("tls.ca.filepath", "/srv/licence/ca.crt", "tls ca file path"),
    TLS_CERT_FILEPATH("tls.cert.filepath", "/srv/licence/license.cert", "tls cert file path"),
    TLS_KEY_FILEPATH("tls.key.filepath", "/srv/licence/license.key", "tls key file path"),
    TLS_PUBLIC_FILEPATH("tls.public.filepath", "/srv/licence/license-pub.der", "tls public file path"),
    TLS_INIT_INTERVAL("tls.init.interval", 10000L, "init interval after init failing"),
    TLS_CHECK_INTERVAL("tls.check.interval", 60000L, "heartbeat interval"),
    TLS_INIT_RETRY_MAX_TIMES("tls.init.retry.max.times", 3, "max retry time after first init failing"),

    LICENSE_ZK_QUORUM("license.zookeeper.quorum", "", "license zookeeper quorum"),

    ZENNENEX_TLS_ENABLE("zennenex.tls.enable", false, "judge if in docker or not.Default value is false."),
    MSL_HOOK_CLASSNAME("msl.hook.classname", "", "class names of msl hooks split by comma");

    public final String varname;
    /**
     * Starts as defaultStringVal, which is empty for every non-string key, so the typed getters
     * fall back to their typed default until the file supplies a value.
     */
    public String value;
    public final String defaultStringVal;
    private final VarType valType;
    public final boolean defaultBoolVal;
    public final int defaultIntVal;
    public final long defaultLongVal;
    public final float defaultFloatVal;
    //Description of parameters
    public String description;

    ConfVars(String varname, String defaultStringVal, String desc) {
      this.varname = varname;
      this.defaultStringVal = defaultStringVal;
      this.valType = VarType.STRING;
      this.description = desc;
      this.value = defaultStringVal;
      this.defaultIntVal = -1;
      this.defaultLongVal = -1;
      this.defaultFloatVal = -1;
      this.defaultBoolVal = false;
    }

    ConfVars(String varname, int defaultIntVal, String desc) {
      this.varname = varname;
      this.defaultStringVal = "";
      this.valType = VarType.INT;
      this.description = desc;
      this.value = defaultStringVal;
      this.defaultIntVal = defaultIntVal;
      this.defaultLongVal = -1;
      this.defaultFloatVal = -1;
      this.defaultBoolVal = false;
    }

    ConfVars(String varname, long defaultLongVal, String desc) {
      this.varname = varname;
      this.defaultStringVal = "";
      this.valType = VarType.LONG;
      this.description = desc;
      this.value = defaultStringVal;
      this.defaultIntVal = -1;
      this.defaultLongVal = defaultLongVal;
      this.defaultFloatVal = -1;
      this.defaultBoolVal = false;
    }

    ConfVars(String varname, float defaultFloatVal, String desc) {
      this.varname = varname;
      this.defaultStringVal = "";
      this.valType = VarType.FLOAT;
      this.description = desc;
      this.value = defaultStringVal;
      this.defaultIntVal = -1;
      this.defaultLongVal = -1;
      this.defaultFloatVal = defaultFloatVal;
      this.defaultBoolVal = false;
    }

    ConfVars(String varname, boolean defaultBoolVal, String desc) {
      this.varname = varname;
      this.defaultStringVal = "";
      this.valType = VarType.BOOLEAN;
      this.description = desc;
      this.value = defaultStringVal;
      this.defaultIntVal = -1;
      this.defaultLongVal = -1;
      this.defaultFloatVal = -1;
      this.defaultBoolVal = defaultBoolVal;
    }

    public String getValue() {
      return value;
    }

    public void setConfValue(String newVal) {
      this.value = newVal;
    }

    public VarType getValType() {
      return valType;
    }

    @Override
    public String toString() {
      return varname;
    }

    /**
     * Checks raw text against a key's type by parsing it and discarding the result; STRING and
     * BOOLEAN accept any text, since Boolean.valueOf does not throw.
     */
    enum VarType {
      STRING {
        @Override
        void checkType(String value) throws Exception {
          return;
        }
      },
      INT {
        @Override
        void checkType(String value) throws Exception {
          Integer.valueOf(value);
        }
      },
      LONG {
        @Override
        void checkType(String value) throws Exception {
          Long.valueOf(value);
        }
      },
      FLOAT {
        @Override
        void checkType(String value) throws Exception {
          Float.valueOf(value);
        }
      },
      BOOLEAN {
        @Override
        void checkType(String value) throws Exception {
          Boolean.valueOf(value);
        }
      };

      /**
       * Turns a parse failure into false: for INT, "12x" makes Integer.valueOf throw
       * NumberFormatException.
       */
      boolean isType(String value) {
        try {
          checkType(value);
        } catch (Exception e) {
          return false;
        }
        return true;
      }

      abstract void checkType(String value) throws Exception;
    }
  }

  /**
   * Returns null for a name that matches no key.
   */
  public static ConfVars getVar(String varName) {
    return vars.get(varName);
  }

  public static String getStringVar(ConfVars var) {
    return var.getValue();
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case and does not throw, so an
   * unset key with its empty value reads as false.
   */
  public static Boolean getBooleanVar(ConfVars var) {
    try {
      return Boolean.parseBoolean(getStringVar(var));
    } catch (Exception e) {
      logger.error(e.getMessage());
      return var.defaultBoolVal;
    }
  }

  public static Float getFloatVar(ConfVars var) {
    try {
      return Float.parseFloat(getStringVar(var));
    } catch (Exception e) {
      logger.error(e.getMessage());
      return var.defaultFloatVal;
    }
  }

  public static int getIntVar(ConfVars var) {
    try {
      return Integer.parseInt(getStringVar(var));
    } catch (Exception e) {
      logger.error(e.getMessage());
      return var.defaultIntVal;
    }
  }

  /**
   * Worked case: TLS_CHECK_INTERVAL absent from the file keeps value "", Long.parseLong throws,
   * the error is logged and 60000 is returned; a file value of "30000" returns 30000.
   */
  public static long getLongVar(ConfVars var) {
    try {
      return Long.parseLong(getStringVar(var));
    } catch (Exception e) {
      logger.error(e.getMessage());
      return var.defaultLongVal;
    }
  }

  private static synchronized void initialize() {
    //open and read msl-site.xml,flush vars value
    File configFile = new File(MSL_CONFIG_FILE_PATH);
    // When the absolute file is missing, the bare name is handed to XMLConfiguration to resolve;
    // if that also fails, the ConfigurationException is logged and every key keeps its default.
    if (!configFile.exists()) {
      logger.error("config file:" + MSL_CONFIG_FILE_PATH + " does not exist!");
      logger.error("now msl starts to load config file in classpath if exists.");
      MSL_CONFIG_FILE_PATH = "msl-site.xml";
    }

    try {
      MSLXMLConfiguration mslConfig = new MSLXMLConfiguration(MSL_CONFIG_FILE_PATH);
      List<ConfigurationNode> properties = mslConfig.getNodeList("property");
      for (ConfigurationNode node : properties) {
        // The first child of a property node is the name and the second the value; further
        // children are appended with commas, so children (name, a, b) give "a,b".
        String confName = (String) node.getChild(0).getValue();
        String confValue = (String) node.getChild(1).getValue();
        if (node.getChildren().size() > 2) {
          for (int i = 2; i < node.getChildren().size(); i++) {
            confValue += "," + node.getChild(i).getValue();
          }
        }
        ConfVars var = MSLConf.getVar(confName);
        if (var != null) {
          // A value failing its key's type check aborts the loop, leaving earlier keys set and
          // later ones at their defaults.
          if (var.getValType().isType(confValue)) {
            var.setConfValue(confValue);
          } else {
            throw new IllegalArgumentException("expect " + var.getValType().name() + " but got " + confValue);
          }
        } else {
          // Unknown names are logged and skipped rather than failing the load.
          logger.error("the var:" + confName + " is not exists!");
        }
      }
    } catch (ConfigurationException ce) {
      logger.error("msl configuation init failed:" + ce.getMessage());
      ce.printStackTrace();
    }
  }

  /**
   * Exposes the protected fetchNodeList of XMLConfiguration so initialize can walk raw property
   * nodes and their children.
   */
  public static class MSLXMLConfiguration extends XMLConfiguration {

    public List<ConfigurationNode> getNodeList(String key) {
      return this.fetchNodeList(key);
    }

    public MSLXMLConfiguration(String fileName) throws ConfigurationException {
      super(fileName);
    }
  }
}
