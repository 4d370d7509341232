placeholder engine model Range_Rover
