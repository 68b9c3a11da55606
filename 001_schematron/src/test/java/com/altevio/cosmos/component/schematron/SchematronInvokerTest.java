/*
 * Tests that drive SchematronInvoker through an Environment the way a host does. They check the
 * licence refusal from initialize and execute, and how the "Source in File" option adds or removes
 * the metadata of the "Source XML File" option.
 */
package com.altevio.cosmos.component.schematron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;

/**
 * The invoker as the host drives it, through the host stand-in.
 */
public class SchematronInvokerTest
{
  private final Environment env = new Environment();
  private final SchematronInvoker invoker = new SchematronInvoker();

  public SchematronInvokerTest()
  {
    invoker.setEnvironment(env);
  }

  @Test
  public void unlicensedInvokerRefusesToWork()
  {
    env.setOption("Schematron Schema", "schema.sch");
    // No licence is granted in this environment, so initialize returns the licensing code even
    // though a schema is set.
    assertEquals(ErrorCode.ERR_LICENSING.getValue(), invoker.initialize());
    assertTrue(env.getLastErrorMessage().contains("not licensed"));

    TextMessage source = new TextMessage();
    source.setText("<order/>");
    TextMessage target = new TextMessage();
    assertEquals(ErrorCode.ERR_LICENSING.getValue(), invoker.execute(source, target));
    assertTrue(env.getLastErrorMessage().contains("not licensed"));
    // The refused execute leaves the target untouched, so its text is still null.
    assertNull(target.getText());
  }

  @Test
  public void sourceInFileOptionDefinesTheFileOption()
  {
    env.setOption("Source in File", "TRUE");
    OptionMetadata omd = env.getOptionMetadata("Source XML File", "Execute");
    assertNotNull(omd);
    // A value that is neither true nor false leaves the option as it was, so the very same
    // metadata object is still there.
    env.setOption("Source in File", "maybe");
    assertSame(omd, env.getOptionMetadata("Source XML File", "Execute"));
    env.setOption("Source in File", "false");
    assertNull(env.getOptionMetadata("Source XML File", "Execute"));
    // After false removed it, another unrecognised value does not bring the option back.
    env.setOption("Source in File", "maybe");
    assertNull(env.getOptionMetadata("Source XML File", "Execute"));
  }
}
