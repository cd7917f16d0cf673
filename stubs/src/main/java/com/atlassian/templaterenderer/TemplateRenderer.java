// Stand-in for the host's template renderer: Velocity over the app's templates on the class path.
package com.atlassian.templaterenderer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Every value inserted into a template is HTML-escaped.
 */
public class TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public void render(final String templateName, final Map<String, Object> context, final Writer writer) throws IOException {
        try {
            final Template template = engine.getTemplate(templateName, "UTF-8");
            template.merge(escaping(context), writer);
        } catch (final VelocityException e) {
            throw new RenderingException(e);
        }
        writer.flush();
    }

    public String renderFragment(final String fragment, final Map<String, Object> context) {
        final StringWriter writer = new StringWriter();
        try {
            engine.evaluate(escaping(context), writer, "fragment", fragment);
        } catch (final VelocityException e) {
            throw new RenderingException(e);
        }
        return writer.toString();
    }

    private static VelocityContext escaping(final Map<String, Object> context) {
        final VelocityContext velocityContext = new VelocityContext(context);
        final EventCartridge cartridge = new EventCartridge();
        // Escapes every value; the real renderer leaves references named with an Html ending, and
        // @HtmlSafe values, unescaped.
        cartridge.addEventHandler((ReferenceInsertionEventHandler) (ctx, reference, value) -> value == null ? null
                : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("'", "&#39;"));
        cartridge.attachToContext(velocityContext);
        return velocityContext;
    }
}
