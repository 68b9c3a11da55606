package com.altevio.cosmos.component.schematron;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.messaging.TextMessage;

/**
 * The host's part of the example: drives the invoker through the host
 * stand-in to validate an XML file against a Schematron schema file.
 */
public class SchematronExample
{
  public static void main(String[] args)
    throws IOException
  {
    if (args.length != 2)
    {
      System.err.println("usage: SchematronExample SCHEMA XML");
      System.exit(2);
    }
    Environment env = new Environment();
    env.setOption("Schematron Schema", args[0]);
    SchematronInvoker invoker = new SchematronInvoker();
    invoker.setEnvironment(env);
    TextMessage source = new TextMessage();
    source.setText(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
    TextMessage target = new TextMessage();
    System.out.println("initialize: " + invoker.initialize());
    System.out.println("execute: " + invoker.execute(source, target));
    System.out.println("error: " + env.getLastErrorMessage());
    System.out.println("target: " + target.getText());
  }
}
