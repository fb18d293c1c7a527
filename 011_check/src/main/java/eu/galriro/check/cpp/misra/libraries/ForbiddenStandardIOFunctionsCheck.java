/*
 * Supplies the names of stdio functions that the inherited unwanted-call check reports, covering
 * file handling, character and line I/O, formatted I/O and their wide-character forms.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of Check <code>cqse-forbidden-standard-io-functions</code>
 * (<i>The functions of <stdio.h> shall not be used.</i>).
 */
@Check(id = "cqse-forbidden-standard-io-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
        ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenStandardIOFunctionsCheck extends UnwantedMethodCallsCheckBase {
    /** All forbidden standard IO functions. */
    private static final Set<String> FORBIDDEN_METHODS = CollectionUtils.asHashSet("fopen", "freopen", "fclose",
            "fflush", "setbuf", "setvbuf", "fwide", "fread", "fwrite", "ftell", "fgetpos", "fseek", "fsetpos", "rewind",
            "clearerr", "feof", "ferror", "perror", "remove", "rename", "tmpfile", "tmpnam", "fgetwc", "fgetws",
            "getwc", "getwchar", "fwscanf", "wscanf", "vfwscanf", "vwscanf", "fputwc", "fputws", "putwc", "putwchar",
            "fwprintf", "wprintf", "vfwprintf", "vwprintf", "ungetwc", "fgetc", "fgets", "fprintf", "fputc", "fputs",
            "fread", "fscanf", "fwrite", "getc", "getchar", "gets", "printf", "putc", "putchar", "puts", "scanf",
            "ungetc", "vfprintf", "vfscanf", "vprintf", "vscanf");

    // Returns the shared static set. fread and fwrite appear twice in the list above, but a set
    // keeps each name once, so matching is unaffected.
    @Override
    protected Set<String> getUnwantedMethods() {
        return FORBIDDEN_METHODS;
    }
}
