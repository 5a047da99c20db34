/*
 * Writes measurement packets to a text file as semicolon-separated lines under a header row, with
 * addresses printed in hex by toHexString. createFile stores a name and a file, but both writeData
 * methods take their target file as an argument and do not use the stored one. IO failures are
 * printed and swallowed, so callers get no signal.
 */
package ishell.plugins.NanoRangeCheck;

import ishell.device.MacAddress;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class NanoWriter {
	private File file;
	private String fileName;
	
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	public NanoWriter(){
	
	}
	
	public void createFile(String fileName){
		setFileName(fileName);
		setFile(new File(fileName));
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes nothing unless the file already exists and is readable, because canRead is false for
	 * a missing file; FileWriter then overwrites any earlier content.
	 */
	public void writeData(Vector<NanoDataPacket> data, File file){
		try {
			if(file.canRead()){
				FileWriter fw = new FileWriter(file);
				// The writer is closed when the block ends, also on a failure.
				try (BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write("ID_Source;Source;ID_Destination;Destination;Real_Distance;Exp_Distance");
					bw.newLine();
					bw.flush();
					for(NanoDataPacket packet: data){
						MacAddress source = packet.getSource();
						MacAddress destination = packet.getDestination();
						// Each row ends with a trailing semicolon; a null source or destination
						// throws NullPointerException, which this catch does not handle.
						bw.write(packet.getIDSource() + ";" + toHexString(source.getMacBytes()) + ";" + packet.getIDDestination()+ ";" + toHexString(destination.getMacBytes()) + ";" + packet.getReal_distance() + ";" + packet.getExp_distance() + ";");
						bw.newLine();
						bw.flush();
					}
				}
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the Vector overload, this first creates the file if it is missing, so the canRead
	 * check passes for a new path; the rows come from the node's measure_values.
	 */
	public void writeData(Node n, File file){
		try {
			file.createNewFile();
			if(file.canRead()){
				FileWriter fw = new FileWriter(file);
				try (BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write("id_Source;Source;id_Destination;Destination;Real_Distance;Exp_Distance;");
					bw.newLine();
					bw.flush();
					for(NanoDataPacket packet: n.getMeasure_values()){
						MacAddress source = packet.getSource();
						MacAddress destination = packet.getDestination();
						bw.write(packet.getIDSource() + ";" + toHexString(source.getMacBytes()) + ";" + packet.getIDDestination()+ ";" + toHexString(destination.getMacBytes()) + ";" + packet.getReal_distance() + ";" + packet.getExp_distance() + ";");
						bw.newLine();
						bw.flush();
					}
				}
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Two hex digits per byte, so {0x0A, 0x05} gives "0x0a05".
	 */
	public String toHexString(byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		buf.append("0x");
		for (int i = 0; i < bytes.length; i++) {
			buf.append(String.format("%02x", bytes[i] & 0xff));
		}
		return buf.toString();
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

}
