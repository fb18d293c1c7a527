package com.melnevo.core.utils;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.image.attributes.ImageAttributesExtension;
import org.commonmark.ext.ins.InsExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.text.TextContentRenderer;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities for processing Markdown documents. */
public class MarkdownUtils {

	/** GitHub flavored Markdown parsing techniques */
	private static final List<Extension> extensions = List.of(
			AutolinkExtension.create(),
			StrikethroughExtension.create(),
			TablesExtension.create(),
			InsExtension.create(),
			ImageAttributesExtension.create(),
			TaskListItemsExtension.create());

	/** The parser to be used for parsing markdown nodes from documents. */
	private static final Parser PARSER = Parser.builder().extensions(extensions).build();

	/** The renderer to be used for converting Markdown to HTML. */
	private static final HtmlRenderer HTML_RENDERER = HtmlRenderer.builder()
			.extensions(extensions)
			.sanitizeUrls(true)
			.build();

	/** The renderer to be used for converting Markdown to plain text. */
	private static final TextContentRenderer TEXT_RENDERER = TextContentRenderer.builder()
			.extensions(extensions)
			.build();

	private MarkdownUtils() {
		throw new UnsupportedOperationException("Utility class");
	}

	/**
	 * Translates the given Markdown document to HTML.
	 *
	 * @param markdown The Markdown document. May be empty or <code>null</code>.
	 * @param baseUrl  If set, all relative URLs are resolved using this base URL.
	 */
	public static String translateMarkdownToHtml(@Nullable String markdown, @Nullable URI baseUrl) {
		if (StringUtils.isEmpty(markdown)) {
			return "";
		}
		Node markdownNode = PARSER.parse(markdown);
		if (baseUrl != null) {
			markdownNode.accept(new UrlResolvingVisitor(baseUrl));
		}
		return HTML_RENDERER.render(markdownNode);
	}

	/**
	 * Translates the given Markdown document to plain text without markup.
	 *
	 * @param markdown The Markdown document. May be empty or <code>null</code>.
	 */
	public static String translateMarkdownToText(@Nullable String markdown) {
		if (StringUtils.isEmpty(markdown)) {
			return "";
		}
		return TEXT_RENDERER.render(PARSER.parse(markdown));
	}

	/** Visitor that ensures all relative image/link URLs are resolved against a base URL. */
	private static class UrlResolvingVisitor extends AbstractVisitor {
		private final URI baseUrl;

		public UrlResolvingVisitor(URI baseUrl) {
			this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl");
		}

		private String resolveUrl(String url) {
			if (StringUtils.isEmpty(url)) {
				return url;
			}
			// A leading slash is removed first, so "/img.png" resolves below the base path rather
			// than replacing it; absolute URLs with a scheme stay unchanged.
			return baseUrl.resolve(StringUtils.stripPrefix(url, "/")).toString();
		}

		@Override
		public void visit(Image image) {
			image.setDestination(resolveUrl(image.getDestination()));
			// The default visit is still called so that nested children are visited too.
			super.visit(image);
		}

		@Override
		public void visit(Link link) {
			link.setDestination(resolveUrl(link.getDestination()));
			super.visit(link);
		}
	}
}
