package ishell.device.jennic;

import ishell.device.exceptions.FileLoadException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A program image for the node's flash. The file is read when the image is needed (when
 * programming is triggered), so an unreadable file fails there with FileLoadException.
 */
public class JennicBinFile
{
    private String filename;

    public JennicBinFile(String filename)
    {
        this.filename = filename;
    }

    /**
     * @return the image bytes, read anew from the file
     * @throws FileLoadException when the file cannot be read
     */
    public byte[] getData()
    {
        if (filename == null)
            throw new FileLoadException();
        try
        {
            return Files.readAllBytes(new File(filename).toPath());
        }
        catch (IOException e)
        {
            throw new FileLoadException();
        }
    }

    @Override
    public String toString()
    {
        return filename;
    }
}
