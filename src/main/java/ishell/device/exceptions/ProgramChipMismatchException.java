/*
 * Checked exception holding two ChipType values, one for the chip and one for the program, which
 * the getters return unchanged so a handler can report both.
 */
package ishell.device.exceptions;

import ishell.device.jennic.ChipType;

public class ProgramChipMismatchException extends Exception
{
    private ChipType chipType;
    private ChipType programType;
    
    public ProgramChipMismatchException(ChipType chipType, ChipType programType)
    {
        this.chipType = chipType;
        this.programType = programType;
    }
    
    public ChipType getChipType() { return chipType; }
    public ChipType getProgramType() { return programType; }
}
