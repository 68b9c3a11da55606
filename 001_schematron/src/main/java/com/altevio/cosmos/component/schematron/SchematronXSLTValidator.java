package com.altevio.cosmos.component.schematron;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A schematron document is used to create a Schematron-based XSLT
 * transformation file.  The resulting XSLT is then used to validate
 * instances created against the schematron schema.
 */
class SchematronXSLTValidator
{
  // members
  Transformer transformer = null;
  /**
   * One instance serves every invoker using the same schema, so this holds the output of whichever
   * validate call ran last.
   */
  String lastResultMessage = null;

  // a resource name
  private static final String SCHEMATRON_BASIC_XSL = "com/altevio/cosmos/stylesheets/schematron-basic.xsl";

  // private constructors
  private SchematronXSLTValidator(Source s, URL meta)
    throws ValidationException
  {
    this.init(s, meta);
  }

  private SchematronXSLTValidator(Source s)
    throws ValidationException
  {
    // A null meta selects the stylesheet bundled on the class path.
    this(s, null);
  }

  /**
   * Factory create method
   */
  static SchematronXSLTValidator getInstance(Source s)
    throws ValidationException
  {
    return new SchematronXSLTValidator(s);
  }

  /**
   * Factory create method, this version allows for an alternate
   * meta XSLT file.
   */
  static SchematronXSLTValidator getInstance(Source s, URL meta)
    throws ValidationException
  {
    return new SchematronXSLTValidator(s, meta);
  }

  /**
   * Validate takes in a validation instance Source and tries to validate
   * it by using the Schematron-based XSLT for this instance.
   */
  boolean validate(Source inst)
    throws ValidationException
  {
    // Starts true: empty output, or output with no "In pattern" line, counts as valid.
    boolean valid = true;
    try
    {
      // NOTE: if transformer fails, lastResultMessage is left unchanged
      StringWriter results = new StringWriter();
      // The instance is re-parsed with external entities and DTD loading turned off before the
      // transform.
      this.transformer.transform(withoutExternalEntities(inst), new StreamResult(results));
      this.lastResultMessage = results.toString();
      if ((lastResultMessage == null) || (lastResultMessage.length() <= 0))
      {
        // no output means success
      }
      else 
      {
        // scan the output for a line starting with "In pattern"
        BufferedReader buf = new BufferedReader(new StringReader(lastResultMessage));
        String line;
        while ((line = buf.readLine()) != null)
        {
          // Only lines starting exactly with "In pattern" mark a failure, e.g. "In pattern x: ..."
          // makes it invalid.
          if (line.startsWith("In pattern"))
          {
            // found a failure
            valid = false;
            break;
          }
        }
        buf.close();
      }
    }
    catch (Exception exc)
    {
      // The original exception is kept as the cause.
      throw new ValidationException(exc.getMessage(), exc);
    }
    return valid;
  }

  /**
   * If Validation fails, the results are captured in the "failure" text.
   * Retrieve that data here.
   */
  String getLastValidationMessage()
  {
    return this.lastResultMessage;
  }

  private static Source withoutExternalEntities(Source src)
    throws Exception
  {
    // Sources other than StreamSource are returned unchanged, without the entity settings.
    if (!(src instanceof StreamSource))
      return src;
    StreamSource ss = (StreamSource)src;
    InputSource is;
    if (ss.getReader() != null)
      is = new InputSource(ss.getReader());
    else if (ss.getInputStream() != null)
      is = new InputSource(ss.getInputStream());
    else
      is = new InputSource(ss.getSystemId());
    // The ids are copied so relative references still resolve against the original location.
    is.setSystemId(ss.getSystemId());
    is.setPublicId(ss.getPublicId());
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    XMLReader reader = spf.newSAXParser().getXMLReader();
    return new SAXSource(reader, is);
  }

  /**
   * Two passes: the meta stylesheet turns the schema into XSLT text, which is then compiled into
   * the transformer used by validate.
   */
  private void init(Source s, URL meta)
    throws ValidationException
  {
    try
    {
      TransformerFactory tFactory = TransformerFactory.newInstance();
      // use this class' class loader
      ClassLoader cl = this.getClass().getClassLoader();
      InputStream metaStream = null;
      if (meta == null)
      { // no meta, use the default meta shipped w/ this component
        // A missing resource gives null here, and the failure surfaces as a ValidationException.
        metaStream = cl.getResourceAsStream(SCHEMATRON_BASIC_XSL);
      }
      else
      { // user provided meta
        metaStream = meta.openStream();
      }
      // load a transformer object to run the metaXslt; the meta stream is closed once it is read
      Transformer trans;
      try (InputStream in = metaStream)
      {
        trans = tFactory.newTransformer(new StreamSource(in));
      }
      // now transform the schematron schema to a validating XSLT document
      StreamResult validatorStream = new StreamResult(new StringWriter());
      trans.transform(s, validatorStream);
      // capture the generated XSLT from the Writer
      String valxslt = validatorStream.getWriter().toString();
      StringReader xsltRdr = new StringReader(valxslt);
      Source validatorSrc = new StreamSource(xsltRdr);
      // Load the Schematron-derived XSLT
      this.transformer = tFactory.newTransformer(validatorSrc);
    }
    catch (Exception exc)
    {
      throw new ValidationException(exc.getMessage(), exc);
    }
  }
}
