placeholder engine model Jeep_SRT8
