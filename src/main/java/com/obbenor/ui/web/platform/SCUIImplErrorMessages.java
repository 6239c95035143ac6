/*
 * Holds the message strings that platform UI code reports for problems with pagination, the login
 * manager, Struts request methods, wizard definition files, wizard rules and pages, loading rule
 * or controller classes by name, CSRF token checks and direct-access checks. The interface adds
 * these constants to the ones it inherits from SCUIErrorMessages, so a class that implements or
 * references it sees both sets. It holds no state and no behaviour.
 */
package com.obbenor.ui.web.platform;

import com.obbenor.ui.web.framework.SCUIErrorMessages;

/**
 * Fields in an interface are implicitly public, static and final. Because these are compile-time
 * constant strings, callers inline them, so a changed value only reaches callers after they are
 * recompiled.
 */
public interface SCUIImplErrorMessages extends SCUIErrorMessages {
  /**
   * The pagination values are readable English sentences. Some wizard and CSRF values further down
   * are instead lowercase words joined by underscores, and callers get the literal string in
   * either form.
   */
  public static final String PAGINATION_UNKNOWN_PAGINATION_STRATEGY = "Unknown pagination strategy";
  public static final String PAGINATION_INVALID_PAGE_SIZE_PARAMETER_VALUE = "Invalid parameter value for pagination page size";
  public static final String PAGINATION_INVALID_PAGE_NUMBER_PARAMETER_VALUE = "Invalid parameter value for page number";
  public static final String PAGINATION_LAST_RECORD_NOT_FOUND_FOR_NEXTPAGE_STRATEGY =  "Last record of previous page could not be found for NEXTPAGE pagination";
  public static final String SCUI_YFSUILOGINMANGAGER_ERROR = "Exception in YFSUILoginManager";
  public static final String STRUTS_ACTION_DOES_NOT_ALLOW_CURRENT_REQUEST_METHOD = "Struts action does not allow current request method";
  /**
   * The four wizard file values use the lowercase underscore form, unlike the sentence-style
   * wizard values that follow them.
   */
  public static final String WIZARD_EXTN_FILE_NOT_FOUND = "wizard_extension_file_not_found";
  public static final String WIZARD_EXTN_FILE_WRONG_FORMAT = "wizard_extension_file_wrong_format";
  public static final String WIZARD_FILE_NOT_FOUND = "wizard_file_not_found";
  public static final String WIZARD_FILE_WRONG_FOMRAT = "wizard_file_wrong_format";
  public static final String WIZARD_WIDGET_ID_NOT_FOUND = "wizard_widget_id_not_found";
  public static final String WIZARD_CONTROLLER_TAGE_WIZARDJSVar_REQUIRED = "tag attribute wizardJsVar is required";
  public static final String WIZARD_CURRENT_PAGE_OR_INSTANCE_KEY_NOT_FOUND = "current wizard page or current wizard instance key not found";
  public static final String WIZARD_RULE_HAS_NO_TRANSITION = "entity of type 'RULE' does not have any transition associated";
  public static final String WIZARD_RULE_INVALID_OUTPUT = "wizard rule output should have a corresponding entry in next transition";
  public static final String WIZARD_STARTING_PAGE_NOT_FOUND = "starting Page could not be found for wizard";
  public static final String WIZARD_PAGE_DOES_NOT_HAVE_IMPL = "impl can not be null for a wizard entity of type 'PAGE'";
  public static final String WIZARD_FINISH_CALLED_ON_WRONG_PAGE = "action 'FINISH' called on a not delared last page";
  public static final String WIZARD_NEXT_PAGE_NOT_FOUND = "wizard next Page could not be found";
  public static final String WIZARD_UNDECLARED_OUTPUT_FROM_RULE_IMPLEMENTAION_CLASS = "undeclared output from rule implementation class";
  public static final String WIZARD_EMPTY_GREEX_RULE_KEY_FOUND = "empty greex rule key found";
  public static final String WIZARD_GREEX_RULE_HAS_NO_NAMESPACES = "greex rule should have atleast one input namespace defined";
  public static final String WIZARD_RULE_HAS_SUPERSET_NAMESPACES = "wizard rule has super-set of namespaces defined for corresponding page";
  /**
   * This value is the same text as the controller security constant below. Code that keeps only
   * the message cannot tell a rule class from a controller class; only the constant name differs.
   */
  public static final String WIZARD_RULE_CLASS_INSTANTIATION_SECURITY_EXCEPTION = "security exception while instantiating wizard class";
  /**
   * Rule and controller classes each get one constant for each exception Java reflection can raise
   * while a class is looked up by name, instantiated and cast.
   */
  public static final String WIZARD_RULE_CLASS_INSTANTIATION_CLASSNOTFOUND_EXCEPTION = "classnotfound exception while instantiating wizard rule implementaion class";
  public static final String WIZARD_RULE_CLASS_INSTANTIATION_INSTANTIATION_EXCEPTION = "instantiation exception while instantiating wizard rule implementaion class";
  public static final String WIZARD_RULE_CLASS_INSTANTIATION_ILLEGALACCESS_EXCEPTION = "illegalaccess exception while instantiating wizard rule implementaion class";
  public static final String WIZARD_RULE_CLASS_INSTANTIATION_CLASSCAST_EXCEPTION = "classcast exception while instantiating wizard rule implementation class";
  public static final String WIZARD_CONTROLLER_CLASS_INSTANTIATION_SECURITY_EXCEPTION = "security exception while instantiating wizard class";
  public static final String WIZARD_CONTROLLER_CLASS_INSTANTIATION_CLASSNOTFOUND_EXCEPTION = "classnotfound exception while instantiating wizard controller class";
  public static final String WIZARD_CONTROLLER_CLASS_INSTANTIATION_INSTANTIATION_EXCEPTION = "instantiation exception while instantiating wizard controller class";
  public static final String WIZARD_CONTROLLER_CLASS_INSTANTIATION_ILLEGALACCESS_EXCEPTION = "illegalaccess exception while instantiating wizard controller class";
  public static final String WIZARD_CONTROLLER_CLASS_INSTANTIATION_CLASSCAST_EXCEPTION = "classcast exception while instantiating wizard controller class";
  public static final String CSRF_TOKEM_VALIDATOR_FAILED_ERROR_MESSAGE = "csrf_token_validation_failed";
  public static final String DIRECT_ACCESS_VALIDATOR_FAILED_ERROR_MESSAGE = "Access Denied";
  /**
   * The text ends with "for wizard id" but does not include an id, so any caller that wants the id
   * in its output must append it.
   */
  public static final String WZARD_DEFINITION_NOT_FOUND = "wizard definition not found for wizard id";
}
