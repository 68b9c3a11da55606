package com.altevio.cosmos.component.schematron;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.InvokerComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * This invoker component will validate the source message content
 * against a provided Schematron schema.
 */
public class SchematronInvoker extends InvokerComponentBase
{
  // Cache of validators, keyed by schematron schema file name
  private static Map validators = null;

  private static final String LICENSE_KEY = "QAINSCHEMATRON";

  /**
   * Constructor.
   */
  public SchematronInvoker()
  {
    // The map is static, so every invoker shares it and cached validators live as long as the
    // class does. The key is the schema option string exactly as given, so two spellings of one
    // path build two validators.
    if (validators == null)
      validators = new HashMap();
  }

  /**
   * Initialize the component.  This method checks to make sure
   * that a valid license was entered for this component.
   */
  public int initialize()
  {
    // A zero license value yields ERR_LICENSING; any other value counts as licensed.
    ErrorCode rtn = checkLicenseKey();

    return rtn.getValue();
  }

  /**
   * Perform the support for this invoker, ie. validate the XML content
   * of the supplied message.
   *
   * @param sourceMsg the message holding the XML content, unless the source is read from a file
   * @param targetMsg receives the validation results if validation fails
   */
  public int execute(Message sourceMsg, Message targetMsg)
  {
    // check for valid licensing
    ErrorCode rtn = this.checkLicenseKey();

    // Licensing is checked again on every call; when unlicensed nothing is read and the licensing
    // code is returned.
    if (rtn.equals(ErrorCode.ERR_OK))
    {
      Environment env = this.getEnvironment();
      try
      {
        // The validator is fetched before the source is chosen, so a missing or bad schema fails
        // the call even when the source is fine.
        SchematronXSLTValidator val = this.getValidator();
        // check the "Source in File" option
        String srcFromFile = env.getOption("Source in File");
        Source source = null;
        // Only "true", in any case, selects a file; a missing option or any other value reads the
        // message instead.
        if ((srcFromFile != null) && (srcFromFile.equalsIgnoreCase("true")))
        {
          // the source document is read from a file
          String srcFile = env.getOption("Source XML File");
          if (srcFile != null)
          {
            File f = new File(srcFile);
            if (f.exists())
            {
              // The file is given as a URL system id so relative references inside the document
              // resolve against its location.
              source = new StreamSource(f.toURL().toExternalForm());
            }
            else
            { // signal invalid src file option
              throw new Exception("\"Source in File\" indicated, but provided source file doesn't exist");
            }
          }
          else
          { // signal invalid src file option
            throw new Exception("\"Source in File\" indicated, but no source file provided");
          }
        }
        else
        {
          if (sourceMsg != null)
          {
            // A source message that is not a TextMessage throws here and is reported below as a
            // read error.
            TextMessage tMsg = (TextMessage)sourceMsg;
            String content = tMsg.getText();
            // Empty text is treated the same as no text.
            if ((content != null) && (content.length() > 0))
            {
              source = new StreamSource(new StringReader(content));
            }
            else
            { // signal invalid src message option
              throw new Exception("\"Source in Message\" indicated, but no message content provided");
            }
          }
          else
          { // signal invalid src message option
            throw new Exception("\"Source in Message\" indicated, but no message object provided");
          }
        }
        // Validate the source content
        if (!val.validate(source))
        { // failed
          // On failure the report goes into the target message; on success the target is left
          // untouched.
          rtn = ErrorCode.ERR_INVALID;
          // Send the result message back
          TextMessage tgtMsg = (TextMessage)targetMsg;
          tgtMsg.setText(val.getLastValidationMessage());
        }
      }
      catch (Exception exc)
      {
        // Every failure, including schema, option and transform errors, ends up as ERR_READERR
        // with the exception class and message logged.
        rtn = ErrorCode.ERR_READERR;
        env.setError(LogLevel.LT_ERROR, rtn, true,
            "Exception " + exc.getClass().getName() +
            " with message \"" + exc.getMessage() + "\"" + 
            " occurred while attempting to validate the source document" +
            " using schematron.");
      }
    }

    return rtn.getValue();
  }

  /**
   * Notifies the component of option changes.
   */
  public void environmentChanged(EnvironmentChangeEvent event)
  {
    // Metadata is added only when switched on and absent, and removed only when switched off and
    // present; any other value leaves it as is.
    Environment env = this.getEnvironment();

    // see if the event is for the "Source in File" option.
    if (event.getOptionName().equals("Source in File"))
    {
      // check if the file name option is already defined
      OptionMetadata omd = env.getOptionMetadata("Source XML File", "Execute");
      // see if we should configure file name option metadata
      if ((event.getNewValue().equalsIgnoreCase("true")) && (omd == null))
      {
        // create the entry for the file name
        omd = env.defineOptionMetadata("Source XML File", 4, "Execute");
        omd.setAlias("Source XML File");
        omd.setDescription("Optionally provide the name of the source XML file.");
      }
      else
      { // now, see if we should remove the md for file name
        if ((event.getNewValue().equalsIgnoreCase("false")) && (omd != null))
        {
          env.removeOptionMetadata("Source XML File", "Execute");
        }
      }
    }
  }

  private SchematronXSLTValidator getValidator()
    throws ValidationException
  {
    SchematronXSLTValidator val = null;
    Environment env = this.getEnvironment();

    String schema = env.getOption("Schematron Schema");
    if (schema != null)
    { // have schematron schema name
      // A failed build is never cached, so the next call tries again.
      val = (SchematronXSLTValidator)SchematronInvoker.validators.get(schema);
      if (val == null)
      { // no validator created for this schema yet
        try
        {
          File f = new File(schema);
          if (f.exists())
          {
            // The schema is compiled once; edits to the file after this are not seen while the
            // entry is cached.
            val = SchematronXSLTValidator.getInstance(new StreamSource(f.toURL().toExternalForm()));
          }
          else
          {
            throw new ValidationException("Schematron schema file "+schema+" does not exist");
          }
        }
        catch (IOException ioEx)
        {
          throw new ValidationException("Schematron schema file "+schema+" unreadable");
        }
        // cache the instance
        SchematronInvoker.validators.put(schema, val);
      }
    }
    else
    { // Schematron schema name not provided
      throw new ValidationException("Schematron schema option has no value");
    }

    return val;
  }

  /**
   * Sets the environment error as well as returning the code, so callers need not log it.
   */
  private ErrorCode checkLicenseKey()
  {
    ErrorCode rtn = ErrorCode.ERR_OK;
    Environment env = this.getEnvironment();

    long licValue = env.getLicenseValue(LICENSE_KEY);

    if (licValue == 0)
    {
      rtn = ErrorCode.ERR_LICENSING;
      env.setError(LogLevel.LT_ERROR, rtn, true, "Schematron Invoker is not licensed.\nPlease contact Acme Corp sales.");
    }

    return rtn;
  }
}
