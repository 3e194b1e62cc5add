/*
 * Command-line example that indexes a folder and searches it. It parses the search string first,
 * so a bad string ends the run before any indexing. It then walks the folder and indexes each
 * regular file into a new temporary on-disk index: the title is the file name and the body is the
 * file's text decoded as UTF-8. After closing the indexer it searches title and body for the ten
 * best hits, printing each score and title. Last it prints up to five body suggestions for the raw
 * search string, closing the engine before the location.
 */
package example;

import com.mathworks.search.IndexDocument;
import com.mathworks.search.SearchCriteria;
import com.mathworks.search.SearchField;
import com.mathworks.search.SearchLanguage;
import com.mathworks.search.SearchResult;
import com.mathworks.search.SearchResultCollector;
import com.mathworks.search.SearchStringParseException;
import com.mathworks.search.SearchStringParser;
import com.mathworks.search.lucene.IndexLocation;
import com.mathworks.search.lucene.LuceneIndexer;
import com.mathworks.search.lucene.LuceneSearchEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Indexes the text files of a folder into a new temporary index, then searches it and suggests
 * completions for the search string.
 * <p>
 * Usage: SearchFolder FOLDER "SEARCH STRING"
 */
public class SearchFolder
{
    /**
     * Both fields are indexed and analyzed, but only TITLE is stored, so hits can print their file
     * name while body text is searchable but never returned.
     */
    enum Field implements SearchField
    {
        TITLE(true),
        BODY(false);

        private final boolean fStored;

        Field(boolean stored)
        {
            fStored = stored;
        }

        public String getFieldName()
        {
            // Gives "title" and "body", the names the result lookup below relies on.
            return name().toLowerCase();
        }

        public boolean isIndexed()
        {
            return true;
        }

        public boolean isStored()
        {
            return fStored;
        }

        public boolean isAnalyzed()
        {
            return true;
        }
    }

    /**
     * An index in a folder on disk.
     */
    static class FolderIndexLocation extends IndexLocation
    {
        private final Directory fDirectory;

        FolderIndexLocation(Path folder) throws IOException
        {
            fDirectory = FSDirectory.open(folder.toFile());
        }

        @Override
        public Directory getSearchDirectory()
        {
            return fDirectory;
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Exit code 2 marks wrong usage, 1 an unparseable search string.
        if (args.length != 2) {
            System.err.println("Usage: SearchFolder FOLDER \"SEARCH STRING\"");
            System.exit(2);
        }
        SearchCriteria criteria;
        try {
            criteria = SearchStringParser.buildSearchCriteria(args[1]);
        } catch (SearchStringParseException e) {
            System.err.println("Cannot search for \"" + args[1] + "\": " + e.getType());
            System.exit(1);
            // The return lets the compiler see criteria as assigned on every path past the catch,
            // since it cannot know System.exit does not return.
            return;
        }

        IndexLocation location = new FolderIndexLocation(Files.createTempDirectory("search-index"));
        LuceneIndexer indexer = new LuceneIndexer(location, SearchLanguage.ENGLISH);
        indexer.openIndex();
        List<Path> files;
        // Files.walk descends into subfolders, and try-with-resources closes the walk before any
        // file is read.
        try (Stream<Path> paths = Files.walk(Paths.get(args[0]))) {
            files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            IndexDocument document = new IndexDocument();
            document.addFieldValue(Field.TITLE, file.getFileName().toString());
            // Each file is read whole, and bytes that are not valid UTF-8 become replacement
            // characters.
            document.addFieldValue(Field.BODY, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            indexer.addDocument(document);
        }
        // Closing the indexer first makes its documents visible to the engine created next.
        indexer.closeIndex();
        System.out.println("Indexed " + files.size() + " files.");

        LuceneSearchEngine engine = new LuceneSearchEngine(SearchLanguage.ENGLISH, Arrays.asList(Field.TITLE, Field.BODY), location);
        criteria.setMaxResults(10);
        System.out.println("Best hits for " + criteria + ":");
        engine.search(criteria, new SearchResultCollector()
        {
            public void examineResult(SearchResult result)
            {
                // Works only because TITLE is stored; asking for BODY here would find no stored
                // value.
                System.out.printf("%8.4f  %s%n", result.getScore(), result.getFieldValue(Field.TITLE.getFieldName()));
            }

            public void resultsComplete()
            {
            }
        });
        // Suggestions come from the raw argument, not the parsed criteria, and from the body field
        // only.
        System.out.println("Suggestions: " + engine.suggest(Field.BODY, args[1], 5).getSuggestions());
        engine.closeIndex();
        location.closeIndex();
    }
}
